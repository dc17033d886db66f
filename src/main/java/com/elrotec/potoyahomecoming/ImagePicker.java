package com.elrotec.potoyahomecoming;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Encapsulates the launching of the system gallery picker and the result
 * handling that follows.
 *
 * <p>Request code {@code 3222} = file/gallery picker intent; results for
 * request code {@code 2111} are handled as well.
 */
public class ImagePicker {
    /**
     * Callback interface deliver results back to the hosting {@link Activity}.
     */
    public interface Listener {
        /** The picked image was successfully obtained. */
        void onImageReady(String imagePath, Bitmap bitmap);

        /** One or more required permissions are missing; the picker could not launch. */
        void onPermissionsMissing(String[] missingPermissions);

        /** The user dismissed the picker without selecting an image. */
        void onCancelled();

        /**
         * An error occurred while launching the picker or reading its result.
         *
         * @param code    numeric error code
         * @param message description
         */
        void onError(int code, String message);
    }

    private Activity activity;
    private Listener listener;
    private String pendingPath;

    /**
     * @param activity the activity to use as context for the picker intent
     */
    public ImagePicker(Activity activity) {
        // A null activity stays null, and launchPicker then reports error 1.
        if (activity != null) {
            this.activity = activity;
        }
    }

    /** Returns {@code true} if {@code str} is null or empty. */
    private boolean isBlank(String str) {
        return str == null || str.length() == 0;
    }


    /**
     * Processes the result returned by the picker activity.
     * Call this from the hosting activity's {@code onActivityResult}.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 2111) {
                // Read the image from the returned URI, or the bitmap from the
                // extras bundle, and scan pendingPath into MediaStore if set.
                Bitmap lastBitmap = null;
                if (data != null) {
                    try {
                        // A missing or unreadable URI falls through to the "data" extra. A null
                        // intent leaves the bitmap null.
                        InputStream in = activity.getContentResolver().openInputStream(data.getData());
                        lastBitmap = BitmapFactory.decodeStream(in);
                        in.close();
                    } catch (Exception ex) {
                        // Fall back to a bitmap delivered in the extras bundle.
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            lastBitmap = (Bitmap) extras.get("data");
                        }
                    }
                }

                // Without pendingPath the listener gets a null path, and the bitmap may be null as
                // well.
                if (pendingPath != null) {
                    try {
                        // Scan the saved file into MediaStore.
                        MediaScannerConnection.scanFile(activity, new String[]{pendingPath}, null, null);
                    } catch (Exception exc) {
                        exc.getMessage();
                    }
                    if (listener != null) {
                        listener.onImageReady(pendingPath, lastBitmap);
                    }
                } else {
                    if (listener != null) {
                        listener.onImageReady(null, lastBitmap);
                    }
                }

            } else {
                // Gallery / file picker result — resolve the content URI to a
                // file path via PathUtils.
                try {
                    // Any other OK result outside 2111 and 3222 is ignored. A null intent or
                    // unreadable URI reaches the catch and reports error 8.
                    if (requestCode == 3222) {
                        if (listener != null) {
                            String path = PathUtils.getPath(activity, data.getData());
                            InputStream in = activity.getContentResolver().openInputStream(data.getData());
                            Bitmap bitmap = BitmapFactory.decodeStream(in);
                            in.close();
                            listener.onImageReady(path, bitmap);
                        }
                    }
                } catch (Exception ex) {
                    if (listener != null) {
                        listener.onError(8, ex.getMessage());
                    }
                }
            }
        } else if ((requestCode == 2111 || requestCode == 3222) && resultCode == Activity.RESULT_CANCELED) {
            // User pressed back or dismissed the picker.  Only fire listener for our
            // own request codes so we don't interfere with other activity results.
            if (listener != null) {
                listener.onCancelled();
            }
        }
    }

    /** Registers a {@link Listener} to receive picker events. */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Launches the system image picker (ACTION_PICK), falling back to
     * ACTION_GET_CONTENT when no app handles ACTION_PICK or it fails to start.
     *
     * @param displayName optional title shown in the system chooser dialog
     */
    public void launchPicker(String displayName) {
        if (activity == null) {
            if (listener != null) {
                listener.onError(1, "Activity Null");
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (listener != null) {
                listener.onPermissionsMissing(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE});
            }
        } else {
            Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Checking for a handler first avoids starting an intent that nothing can receive.
            if (pickIntent.resolveActivity(activity.getPackageManager()) != null) {
                try {
                    activity.startActivityForResult(pickIntent, 3222);
                } catch (Exception ex) {
                    // ACTION_PICK failed; fall back to the generic ACTION_GET_CONTENT intent.
                    Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
                    getContent.setType("image/*");
                    if (getContent.resolveActivity(activity.getPackageManager()) != null) {
                        try {
                            // A null or empty displayName falls back to the "Select Image" chooser
                            // title.
                            activity.startActivityForResult(Intent.createChooser(getContent, isBlank(displayName) ? "Select Image" : displayName), 3222);
                        } catch (Exception ex2) {
                            if (listener != null) {
                                listener.onError(6, ex2.getMessage());
                            }
                        }
                    } else {
                        if (listener != null) {
                            listener.onError(6, ex.getMessage());
                        }
                    }
                }
            } else {
                // No app claims to handle ACTION_PICK — fall back to ACTION_GET_CONTENT.
                Intent getContent = new Intent(Intent.ACTION_GET_CONTENT);
                getContent.setType("image/*");
                if (getContent.resolveActivity(activity.getPackageManager()) != null) {
                    try {
                        activity.startActivityForResult(Intent.createChooser(getContent, isBlank(displayName) ? "Select Image" : displayName), 3222);
                    } catch (Exception ex2) {
                        if (listener != null) {
                            listener.onError(6, ex2.getMessage());
                        }
                    }
                } else if (listener != null) {
                    // Error codes used: 1 no activity, 4 no app for either intent, 6 start failed,
                    // 8 reading the result failed.
                    listener.onError(4, "App Not Found");
                }
            }
        }
    }


    /**
     * Returns an array of {@link android.Manifest.permission} strings that the
     * user has not yet granted, or {@code null} if all required permissions are
     * already in place.  The returned array can be passed directly to
     * {@link PermissionHelper#requestPermissions}.
     */
    public String[] getMissingPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        // Below API 16 nothing is checked, so the result is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
        // Returns null, not an empty array, when nothing is missing.
        String[] missingPermissions = null;
        if (permissions.size() > 0) {
            missingPermissions = new String[permissions.size()];
            for (int x = 0; x < permissions.size(); x++) {
                missingPermissions[x] = permissions.get(x);
            }
        }
        return missingPermissions;
    }

    /** Convenience shortcut that launches the picker with the default title. */
    public void launchDefaultPicker() {
        launchPicker(null);
    }
}
