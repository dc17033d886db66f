/*
 * Lets the user place a photo, read from the file path in the starting intent's "image" extra,
 * beneath a chosen template overlay, optionally with custom text, and save the composed view as an
 * image file. onCreate decodes the photo downsampled to the screen size and fills a horizontal
 * list of templates from three parallel arrays: drawables, names and lock flags. It also wires the
 * save, rotate and back buttons and a two-step first-run tutorial. Locked templates open through a
 * store visit or a share or invite made with the Facebook SDK; pendingUnlockIndex carries the
 * tapped index to the success callbacks, and unlocks are kept in the "unlock" preferences. Saving
 * runs after an interstitial ad closes, or at once when no ad is loaded.
 */
package com.elrotec.potoyahomecoming;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.ShareHashtag;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityEdit extends AppCompatActivity {

    /**
     * Index i here, in templateNames and in unlocked all describe the same template, so the three
     * arrays must keep the same order and length (18 each). The list's item count comes from this
     * array's length, through the labels built in onCreate.
     */
    private final int[] templateImages = new int[]{
            R.drawable.spidey_battle_damage,
            R.drawable.spidey_logo,
            R.drawable.spidey_looking_at_you,
            R.drawable.spidey_rooftop,
            R.drawable.spidey_selfie1,
            R.drawable.spidey_toothbrush,
            R.drawable.you_as_spidey_chocolate,
            R.drawable.you_as_spidey_jump,
            R.drawable.you_as_spidey_unmasking,
            R.drawable.spidey_selfie2,
            R.drawable.spidey_selfie3,
            R.drawable.you_as_spidey_hanging,
            R.drawable.spidey_and_friend,
            R.drawable.spidey_calling_you,
            R.drawable.spidey_missed_me,
            R.drawable.spidey_and_friend_custom,
            R.drawable.spidey_calling_you_custom,
            R.drawable.spidey_missed_me_custom,
    };

    /**
     * Text shown on each list cell, where "\n" splits a label over two lines. Entries at index 15
     * to 17 are the custom-text templates, because the click handler sends every position of 15 or
     * more to the text prompt.
     */
    private final String[] templateNames = new String[]{
            "Spidey Battle\nDamage",
            "Spidey\nLogo",
            "Spidey Looking At\nYou",
            "Spidey Rooftop",
            "Spidey Selfie 1",
            "Spidey Toothbrush",
            "You As Spidey\nChocolate",
            "You As\nSpidey Jump",
            "You As Spidey\nUnmasking",
            "Spidey Selfie 2",
            "Spidey Selfie 3",
            "You As Spidey\nHanging",
            "Spidey And\nFriend",
            "Spidey Calling\nYou",
            "Spidey Missed\nMe",
            "CUSTOM 1",
            "CUSTOM 2",
            "CUSTOM 3",
    };

    /**
     * Starting lock state. onCreate overwrites only indexes 9 to 14 from preferences, so the other
     * entries always start from these defaults. Indexes 0 to 8 and 15 to 17 are true here and are
     * never set false in this class.
     */
    private boolean[] unlocked = new boolean[]{
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            true,
            false,
            false,
            false,
            false,
            false,
            false,
            true,
            true,
            true,
    };

    /**
     * Routes results from Facebook dialogs. onActivityResult forwards every activity result to it,
     * and that is how the share and invite callbacks come to fire.
     */
    private CallbackManager callbackManager;
    /**
     * Created once in onCreate with a single success callback, which handles the link-share
     * unlocks of every case in the adapter.
     */
    private ShareDialog shareDialog;


    /**
     * Created on the main thread in onCreate. It is used only to delay the unlock of template 9 by
     * 2000 ms.
     */
    private Handler handler;
    /**
     * -1 means no unlock is pending. Each share or invite branch in the adapter sets it to the
     * tapped index just before showing its dialog, and the success callbacks read it to know which
     * key and array slot to set.
     */
    private int pendingUnlockIndex = -1;
    /**
     * Text overlay for the custom templates. It is cleared and hidden whenever an image-only
     * template is picked.
     */
    private TextView customText;
    /**
     * Decoded once in onCreate. The rotate button binds this same bitmap again before each new
     * angle.
     */
    private Bitmap photo;
    /**
     * Shorter side of the display, used as both the width and height bound when template drawables
     * are decoded.
     */
    private int screenWidth;
    /**
     * Kept as a field so callbacks outside the adapter, such as share success, can call
     * notifyDataSetChanged after a lock changes.
     */
    private TemplateAdapter templateAdapter;

    /**
     * Picks the largest power of two that still leaves both decoded sides at or above the
     * requested sizes. Example: a 4000x3000 file with reqWidth 1920 and reqHeight 1080 gives
     * halves of 2000 and 1500. At size 1 both pass, so the size becomes 2. At size 2, 1500/2 = 750
     * is below 1080, so the loop stops and returns 2, which decodes to 2000x1500.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Either side being too large enters the branch, but the loop below needs both halves to
        // stay large enough. For example, 3000x500 against 1920x1080 gives halfHeight 250, which
        // is below 1080, so the result stays 1 and the image decodes at full size.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Comparing the halves rather than the full sizes means the result never shrinks
            // either side below the request. The loop stops one step before that would happen.
            while (halfHeight / inSampleSize >= reqHeight
                    && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * Returns this activity so the adapter and the anonymous listeners can pass it where an
     * Activity or Context is needed, without a qualified this.
     */
    private Activity getActivity() {
        return this;
    }

    /**
     * Built and first loaded in initAds. showAdThen saves at once while this is null or not yet
     * loaded.
     */
    private InterstitialAd interstitialAd;

    /**
     * Runs callback.saveImage either after the interstitial is dismissed or straight away; a null
     * callback is ignored. When an ad is shown, the save waits for onAdClosed, so nothing is
     * written until the user closes the ad.
     */
    final void showAdThen(final AdCallback callback) {
        if (callback == null) {
            return;
        }
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                // The listener is attached just before show, so its onAdClosed belongs to this
                // showing. A new ad is requested only when saveImage returns true.
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        if (callback.saveImage()) {
                            reloadAd();
                        }
                    }
                });
                interstitialAd.show();
            } else {
                // An ad object exists but has not finished loading, so the save goes ahead without
                // waiting for it.
                callback.saveImage();
            }
        } else {
            callback.saveImage();
        }
    }

    /**
     * Must run after setContentView, because it looks up the banner view by id. The interstitial
     * is created before reloadAd, which uses it.
     */
    private void initAds() {
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        reloadAd();

        AdView adView = findViewById(R.id.adview);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    /**
     * Clears the listener first so an earlier onAdClosed cannot run its save callback again for a
     * later ad, then requests a fresh interstitial. interstitialAd must already exist.
     */
    private void reloadAd() {
        interstitialAd.setAdListener(null);
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }

    /**
     * Without the forward to callbackManager, share and invite results would never reach the
     * callbacks registered in onCreate and the adapter, and no template would unlock through them.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back always starts ActivityMain and finishes this screen instead of returning to whatever
     * lies beneath it. The on-screen back button calls this same method.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, ActivityMain.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handler = new Handler();

        // Only templates 9 to 14 are restored, from the keys "u9" to "u14" with a default of
        // false. These are the same keys the unlock callbacks write.
        SharedPreferences sp = getSharedPreferences("unlock", Context.MODE_PRIVATE);
        unlocked[9] = sp.getBoolean("u" + 9, false);
        unlocked[10] = sp.getBoolean("u" + 10, false);
        unlocked[11] = sp.getBoolean("u" + 11, false);
        unlocked[12] = sp.getBoolean("u" + 12, false);
        unlocked[13] = sp.getBoolean("u" + 13, false);
        unlocked[14] = sp.getBoolean("u" + 14, false);

        // When the "image" extra is missing, the activity finishes before any layout is set, so
        // nothing below runs.
        String path = getIntent().getExtras().getString("image");
        if (path == null) {
            finish();
            return;
        }

        setContentView(R.layout.activity_edit);

        initAds();

        // Width and height are swapped when needed so that w is the short side and h the long side
        // in either orientation. For example, a 1920x1080 landscape display gives w = 1080 and h =
        // 1920.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int w = display.getWidth();
        int h = display.getHeight();
        if (h < w) {
            int temp = w;
            w = h;
            h = temp;
        }
        screenWidth = w;

        // Two decoding passes: the first, with inJustDecodeBounds, fills only outWidth and
        // outHeight; the second decodes the pixels with the sample size worked out from them.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // The arguments are passed as (h, w), so the long screen side becomes the required width
        // and the short side the required height.
        options.inSampleSize = calculateInSampleSize(options, h, w);
        options.inJustDecodeBounds = false;
        photo = BitmapFactory.decodeFile(path, options);

        customText = findViewById(R.id.text_custom);
        final CustomZoomableImageView imageView = findViewById(R.id.image_picture);
        imageView.setImageBitmap(photo);

        // One list cell per template. The labels only supply the count ("1" to "18"), since each
        // cell shows templateNames instead.
        RecyclerView gridView = findViewById(R.id.grid_view);
        gridView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < templateImages.length; i++) {
            labels.add(String.valueOf(i + 1));
        }
        templateAdapter = new TemplateAdapter(labels);
        gridView.setAdapter(templateAdapter);

        findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The saving flag drops repeated taps while a save is pending. It is reset at the end of
        // saveImage on both success and failure, so a tap while an ad is showing is ignored until
        // the ad closes.
        findViewById(R.id.button_ok).setOnClickListener(new View.OnClickListener() {
            boolean saving = false;

            @Override
            public void onClick(View view) {
                if (saving) {
                    return;
                }
                saving = true;

                showAdThen(new AdCallback() {

                    // Renders the edited image view into a file under DCIM and opens the result screen
                    @Override
                    public boolean saveImage() {
                        // The rotate button is hidden before the capture. It is shown again only
                        // in the catch below, because on success this activity finishes.
                        findViewById(R.id.button_rotate).setVisibility(View.GONE);
                        View v =
                                findViewById(R.id.image);
                        try {
                            // The file goes under DCIM in a folder named after the app. If that
                            // folder is missing and cannot be created, DCIM itself is used.
                            File dir = new File(
                                    Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_DCIM),
                                    getString(R.string.app_name));

                            if (!dir.exists()) {
                                if (!dir.mkdirs()) {
                                    dir = Environment.getExternalStoragePublicDirectory(
                                            Environment.DIRECTORY_DCIM);
                                }
                            }
                            // The name comes from the local time down to the second, so two saves
                            // within the same second get the same path, and the second write
                            // replaces the first.
                            String path = new File(dir, "/IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg").getAbsolutePath();
                            // The bitmap takes the view's current on-screen size. A view with zero
                            // width or height makes createBitmap throw, which falls to the catch
                            // below.
                            Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(b);
                            v.setDrawingCacheEnabled(true);
                            // Measuring with EXACTLY at the canvas size and laying out at the
                            // origin keeps the view at the bitmap's size, so the drawing cache
                            // lines up with it pixel for pixel.
                            v.measure(View.MeasureSpec.makeMeasureSpec(canvas.getWidth(), View.MeasureSpec.EXACTLY),
                                    View.MeasureSpec.makeMeasureSpec(canvas.getHeight(), View.MeasureSpec.EXACTLY));
                            v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
                            canvas.drawBitmap(v.getDrawingCache(), 0, 0, new Paint());
                            // The file is opened only once the image is drawn, and closed even
                            // when writing fails. PNG is lossless, so the quality argument has no
                            // effect.
                            FileOutputStream fos = new FileOutputStream(path);
                            try {
                                b.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            } finally {
                                fos.close();
                            }
                            // The result screen gets the saved path under the same "image" key
                            // that this activity reads in onCreate.
                            Intent intent = new Intent(ActivityEdit.this, ActivityResult.class);
                            intent.putExtra("image", path);
                            startActivity(intent);
                            // A failed media scan is caught on its own so it cannot skip finish()
                            // or land in the outer catch, which would report the save as failed.
                            try {
                                MediaScannerConnection.scanFile(ActivityEdit.this, new String[]{path}, null, null);
                            } catch (Exception ex) {
                                ex.getMessage();
                            }
                            finish();
                        } catch (Exception ex) {
                            // The screen stays for another try, with its rotate button back.
                            findViewById(R.id.button_rotate).setVisibility(View.VISIBLE);
                            Toast.makeText(ActivityEdit.this, R.string.save_failed, Toast.LENGTH_LONG).show();
                        }
                        // Runs on both paths so the OK button works again. Returning false makes
                        // onAdClosed skip reloadAd.
                        saving = false;
                        return false;
                    }
                });
            }
        });


        // Starting state: template 0 is drawn and the custom text is empty and hidden, which
        // matches the adapter's initial selected index of 0.
        findViewById(R.id.image).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.image_template)).setImageResource(templateImages[0]);
        customText.setText("");
        customText.setVisibility(View.GONE);

        // Each tap adds 45 degrees and wraps to 0 on reaching 360, so the angle cycles 45, 90, …
        // 315, 0. The counter lives in this listener, and the photo is bound again before each
        // angle is applied.
        View btnRotate = findViewById(R.id.button_rotate);
        btnRotate.setOnClickListener(new View.OnClickListener() {
            int angle = 0;

            @Override
            public void onClick(View view) {
                angle += 45;
                if (angle >= 360) {
                    angle = 0;
                }

                imageView.setImageBitmap(photo);
                imageView.setRotate(angle);
            }
        });

        // First-run tutorial, shown while "OK" in the "TUTORIAL" preferences is 0. A tap on either
        // the next button or the overlay moves to step two and replaces both handlers. The next
        // tap stores OK = 1 and hides the overlay only when the commit succeeds; otherwise the
        // overlay stays, and another tap tries again.
        if (getSharedPreferences("TUTORIAL", MODE_PRIVATE).getInt("OK", 0) == 0) {
            final ImageView ivTutorial = findViewById(R.id.tutorial_image);
            final TextView tvTutorial = findViewById(R.id.tutorial_text);
            final View btnTutorial = findViewById(R.id.tutorial_next);

            ivTutorial.setImageResource(R.drawable.hand_move_150dpi);
            tvTutorial.setText(getString(R.string.tutorial_1));
            btnTutorial.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivTutorial.setImageResource(R.drawable.hand_zoom_150dpi);
                    tvTutorial.setText(getString(R.string.tutorial_2));
                    btnTutorial.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreferences.Editor editor = getSharedPreferences("TUTORIAL", MODE_PRIVATE).edit();
                            editor.putInt("OK", 1);
                            if (editor.commit()) {
                                findViewById(R.id.layout_tutorial).setVisibility(View.GONE);
                            }
                        }
                    });
                    findViewById(R.id.layout_tutorial).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreferences.Editor editor = getSharedPreferences("TUTORIAL", MODE_PRIVATE).edit();
                            editor.putInt("OK", 1);
                            if (editor.commit()) {
                                findViewById(R.id.layout_tutorial).setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
            // On step one, a tap on the overlay does the same as the next button, so either one
            // advances the tutorial.
            findViewById(R.id.layout_tutorial).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivTutorial.setImageResource(R.drawable.hand_zoom_150dpi);
                    tvTutorial.setText(getString(R.string.tutorial_2));
                    btnTutorial.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreferences.Editor editor = getSharedPreferences("TUTORIAL", MODE_PRIVATE).edit();
                            editor.putInt("OK", 1);
                            if (editor.commit()) {
                                findViewById(R.id.layout_tutorial).setVisibility(View.GONE);
                            }
                        }
                    });
                    findViewById(R.id.layout_tutorial).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            SharedPreferences.Editor editor = getSharedPreferences("TUTORIAL", MODE_PRIVATE).edit();
                            editor.putInt("OK", 1);
                            if (editor.commit()) {
                                findViewById(R.id.layout_tutorial).setVisibility(View.GONE);
                            }
                        }
                    });
                }
            });
            findViewById(R.id.layout_tutorial).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.layout_tutorial).setVisibility(View.GONE);
        }

        // The SDK is set up before the CallbackManager and ShareDialog below are created.
        FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
        FacebookSdk.sdkInitialize(this);

        callbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(this);

        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException error) {
            }

            // Stores "u" plus the pending index, then updates the array and refreshes the list
            // only if the commit succeeds, so memory never shows an unlock that storage lacks. A
            // pending index of -1 means no unlock was asked for, and nothing changes.
            @Override
            public void onSuccess(Sharer.Result result) {
                if (pendingUnlockIndex != -1) {
                    SharedPreferences.Editor editor = getSharedPreferences("unlock", MODE_PRIVATE).edit();
                    editor.putBoolean("u" + pendingUnlockIndex, true);
                    if (editor.commit()) {
                        unlocked[pendingUnlockIndex] = true;
                        templateAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    /**
     * Adapter for the horizontal template strip. selected holds the highlighted index and starts
     * at 0, matching the template onCreate draws first.
     */
    class TemplateAdapter extends RecyclerView.Adapter {
        private List<String> labels;
        private int selected = 0;

        TemplateAdapter(List<String> labels) {
            selected = 0;
            this.labels = labels;
        }

        /**
         * Called from onCreateViewHolder; it inflates one cell without attaching it, because the
         * RecyclerView attaches it itself.
         */
        public TemplateHolder createHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_edit_template, parent, false);
            return new TemplateHolder(view);
        }

        /**
         * Highlights the selected cell in white, hides the leading gap on the first cell, shows
         * the lock icon for locked entries and attaches a click handler that captures this
         * position.
         */
        public void bindHolder(final TemplateHolder holder, final int position) {
            if (selected == position) {
                holder.label.setBackgroundResource(R.color.white);
            } else {
                holder.label.setBackgroundResource(R.color.bg_thumb);
            }
            holder.gap.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
            holder.label.setText(templateNames[position]);
            holder.lock.setVisibility(unlocked[position] ? View.GONE : View.VISIBLE);
            holder.label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Positions below 15 are image-only templates, and 15 to 17 open the custom
                    // text prompt. The prompt branch does not look at the lock flags.
                    if (position < 15) {
                        if (unlocked[position]) {
                            // The template is decoded through BitmapDecoder with screenWidth as
                            // both bounds. notifyDataSetChanged then moves the highlight to the
                            // new cell.
                            selected = position;
                            ((ImageView) findViewById(R.id.image_template)).setImageBitmap(BitmapDecoder.decodeSampledResource(getActivity().getResources(), templateImages[selected], screenWidth, screenWidth));
                            templateAdapter.notifyDataSetChanged();
                            customText.setText("");
                            customText.setVisibility(View.GONE);
                        } else {
                            DialogInterface.OnClickListener listener = null;
                            boolean showDialog = true;
                            // The unlock route depends on the index. Template 9 asks through a
                            // dialog and then opens the store page. 10, 12 and 14 use an app
                            // invite when one can be shown, and a link share otherwise. 11, 13 and
                            // any other index use a link share. Where no share can be shown, the
                            // template opens in memory only.
                            switch (position) {
                                case 9:
                                    listener = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case AlertDialog.BUTTON_POSITIVE:
                                                    // Opens this app's store page. The unlock below runs
                                                    // on a 2000 ms timer once the page is launched, not
                                                    // on any result from the store.
                                                    startActivity(new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                                                    handler.postDelayed(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            SharedPreferences.Editor editor = getSharedPreferences("unlock", MODE_PRIVATE).edit();
                                                            editor.putBoolean("u" + 9, true);
                                                            if (editor.commit()) {
                                                                // position is 9 in this branch, the same index as
                                                                // the "u9" key written just above.
                                                                unlocked[position] = true;
                                                                templateAdapter.notifyDataSetChanged();
                                                            }
                                                        }
                                                    }, 2000);
                                                    dialog.dismiss();
                                                    break;
                                                case AlertDialog.BUTTON_NEGATIVE:
                                                    dialog.dismiss();
                                                    break;
                                            }
                                        }
                                    };
                                    break;
                                case 10:
                                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                                        // Set before either dialog opens, so both the invite
                                        // callback and the shared link callback write the right
                                        // key.
                                        pendingUnlockIndex = position;
                                        if (AppInviteDialog.canShow()) {
                                            AppInviteContent content = new AppInviteContent.Builder()
                                                    .setApplinkUrl("https://fb.me/APP_LINK_ID")
                                                    .setPreviewImageUrl("http://studio.example/potoyahomecoming/potoyahomecoming.png")
                                                    .build();

                                            AppInviteDialog appInviteDialog = new AppInviteDialog(getActivity());
                                            appInviteDialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
                                                @Override
                                                public void onCancel() {

                                                }

                                                @Override
                                                public void onError(FacebookException error) {
                                                }

                                                @Override
                                                public void onSuccess(AppInviteDialog.Result result) {
                                                    // Same store-then-update order as the share
                                                    // callback: memory and the list change only after a
                                                    // successful commit.
                                                    SharedPreferences.Editor editor = getSharedPreferences("unlock", MODE_PRIVATE).edit();
                                                    editor.putBoolean("u" + pendingUnlockIndex, true);
                                                    if (editor.commit()) {
                                                        unlocked[pendingUnlockIndex] = true;
                                                        templateAdapter.notifyDataSetChanged();
                                                    }
                                                }
                                            });
                                            appInviteDialog.show(content);
                                        } else {
                                            ShareLinkContent content = new ShareLinkContent.Builder()
                                                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()))
                                                    .setShareHashtag(new ShareHashtag.Builder()
                                                            .setHashtag("#homecoming #spidermanhomecoming #spiderman")
                                                            .build())
                                                    .build();
                                            shareDialog.show(content);
                                        }
                                    } else {
                                        // With no share available, the template opens for this
                                        // screen only. Nothing is written to preferences, so it
                                        // starts locked again the next time onCreate runs.
                                        unlocked[position] = true;
                                        templateAdapter.notifyDataSetChanged();
                                    }
                                    showDialog = false;
                                    break;
                                case 11:
                                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                                        pendingUnlockIndex = position;
                                        ShareLinkContent content = new ShareLinkContent.Builder()
                                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()))
                                                .setShareHashtag(new ShareHashtag.Builder()
                                                        .setHashtag("#homecoming #spidermanhomecoming #spiderman")
                                                        .build())
                                                .build();
                                        shareDialog.show(content);
                                    } else {
                                        unlocked[position] = true;
                                        templateAdapter.notifyDataSetChanged();
                                    }
                                    showDialog = false;
                                    break;
                                case 12:
                                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                                        pendingUnlockIndex = position;
                                        if (AppInviteDialog.canShow()) {
                                            // Cases 12 and 14 set up the SDK again before building
                                            // the invite; case 10 does not.
                                            FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
                                            FacebookSdk.sdkInitialize(getActivity());
                                            AppInviteContent content = new AppInviteContent.Builder()
                                                    .setApplinkUrl("https://fb.me/APP_LINK_ID")
                                                    .setPreviewImageUrl("http://studio.example/potoyahomecoming/potoyahomecoming.png")
                                                    .build();

                                            AppInviteDialog appInviteDialog = new AppInviteDialog(getActivity());
                                            appInviteDialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
                                                @Override
                                                public void onCancel() {
                                                }

                                                @Override
                                                public void onError(FacebookException e) {
                                                }

                                                @Override
                                                public void onSuccess(AppInviteDialog.Result result) {
                                                    SharedPreferences.Editor editor = getSharedPreferences("unlock", MODE_PRIVATE).edit();
                                                    editor.putBoolean("u" + pendingUnlockIndex, true);
                                                    if (editor.commit()) {
                                                        unlocked[pendingUnlockIndex] = true;
                                                        templateAdapter.notifyDataSetChanged();
                                                    }
                                                }
                                            });
                                            appInviteDialog.show(content);
                                        } else {
                                            ShareLinkContent content = new ShareLinkContent.Builder()
                                                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()))
                                                    .setShareHashtag(new ShareHashtag.Builder()
                                                            .setHashtag("#homecoming #spidermanhomecoming #spiderman")
                                                            .build())
                                                    .build();
                                            shareDialog.show(content);
                                        }
                                    } else {
                                        unlocked[position] = true;
                                        templateAdapter.notifyDataSetChanged();
                                    }
                                    showDialog = false;
                                    break;
                                case 13:
                                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                                        pendingUnlockIndex = position;
                                        ShareLinkContent content = new ShareLinkContent.Builder()
                                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()))
                                                .setShareHashtag(new ShareHashtag.Builder()
                                                        .setHashtag("#homecoming #spidermanhomecoming #spiderman")
                                                        .build())
                                                .build();
                                        shareDialog.show(content);
                                    } else {
                                        unlocked[position] = true;
                                        templateAdapter.notifyDataSetChanged();
                                    }
                                    showDialog = false;
                                    break;
                                case 14:
                                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                                        pendingUnlockIndex = position;
                                        if (AppInviteDialog.canShow()) {
                                            FacebookSdk.setApplicationId("YOUR_FACEBOOK_APP_ID");
                                            FacebookSdk.sdkInitialize(getActivity());
                                            AppInviteContent content = new AppInviteContent.Builder()
                                                    .setApplinkUrl("https://fb.me/APP_LINK_ID")
                                                    .setPreviewImageUrl("http://studio.example/potoyahomecoming/potoyahomecoming.png")
                                                    .build();

                                            AppInviteDialog appInviteDialog = new AppInviteDialog(getActivity());
                                            appInviteDialog.registerCallback(callbackManager, new FacebookCallback<AppInviteDialog.Result>() {
                                                @Override
                                                public void onCancel() {
                                                }

                                                @Override
                                                public void onError(FacebookException e) {
                                                }

                                                @Override
                                                public void onSuccess(AppInviteDialog.Result result) {
                                                    SharedPreferences.Editor editor = getSharedPreferences("unlock", MODE_PRIVATE).edit();
                                                    editor.putBoolean("u" + pendingUnlockIndex, true);
                                                    if (editor.commit()) {
                                                        unlocked[pendingUnlockIndex] = true;
                                                        templateAdapter.notifyDataSetChanged();
                                                    }
                                                }
                                            });
                                            appInviteDialog.show(content);
                                        } else {
                                            ShareLinkContent content = new ShareLinkContent.Builder()
                                                    .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()))
                                                    .setShareHashtag(new ShareHashtag.Builder()
                                                            .setHashtag("#homecoming #spidermanhomecoming #spiderman")
                                                            .build())
                                                    .build();
                                            shareDialog.show(content);
                                        }
                                    } else {
                                        unlocked[position] = true;
                                        templateAdapter.notifyDataSetChanged();
                                    }
                                    showDialog = false;
                                    break;
                                // Any other locked index below 15 goes through the link share,
                                // with the same fallback to an in-memory unlock.
                                default:
                                    if (ShareDialog.canShow(ShareLinkContent.class)) {
                                        pendingUnlockIndex = position;
                                        ShareLinkContent content = new ShareLinkContent.Builder()
                                                .setContentUrl(Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName()))
                                                .setShareHashtag(new ShareHashtag.Builder()
                                                        .setHashtag("#homecoming #spidermanhomecoming #spiderman")
                                                        .build())
                                                .build();
                                        shareDialog.show(content);
                                    } else {
                                        unlocked[position] = true;
                                        templateAdapter.notifyDataSetChanged();
                                    }
                                    showDialog = false;
                                    break;
                            }
                            // Only case 9 leaves showDialog true. Its listener handles both
                            // buttons, choosing by which, and for the other cases listener stays
                            // null.
                            if (showDialog) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(getString(R.string.unlock))
                                        .setPositiveButton(getString(R.string.unlock_yes), listener)
                                        .setNegativeButton(getString(R.string.unlock_no), listener)
                                        .show();
                            }
                        }
                    } else {
                        // Custom template: the text is asked for first, and the template is
                        // selected only after non-empty input.
                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(LAYOUT_INFLATER_SERVICE);
                        View promptView = inflater.inflate(R.layout.activity_edittext, null);
                        final EditText text = promptView.findViewById(R.id.text);

                        alert.setTitle(getString(R.string.input_title));
                        alert.setView(text);

                        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The input is trimmed, so empty or whitespace-only text returns
                                // before anything changes: the previous template and text stay as
                                // they were.
                                String inputText = text.getText().toString().trim();
                                if (inputText.length() <= 0) {
                                    return;
                                }
                                // Shows the custom template, moves the highlight and turns on the
                                // text overlay with the entered text.
                                selected = position;
                                ((ImageView) findViewById(R.id.image_template)).setImageBitmap(BitmapDecoder.decodeSampledResource(getActivity().getResources(), templateImages[selected], screenWidth, screenWidth));
                                templateAdapter.notifyDataSetChanged();
                                customText.setText(inputText);
                                customText.setVisibility(View.VISIBLE);
                                dialog.dismiss();

                                // A second tutorial with its own flag ("OK2" in "TUTORIAL2") and
                                // texts tutorial_3 and tutorial_4. It follows the same two-step
                                // flow as the first, and the overlay hides only after a successful
                                // commit.
                                if (getSharedPreferences("TUTORIAL2", MODE_PRIVATE).getInt("OK2", 0) == 0) {
                                    final ImageView ivTutorial = findViewById(R.id.tutorial_image);
                                    final TextView tvTutorial = findViewById(R.id.tutorial_text);
                                    final View btnTutorial = findViewById(R.id.tutorial_next);

                                    ivTutorial.setImageResource(R.drawable.hand_move_150dpi);
                                    tvTutorial.setText(getString(R.string.tutorial_3));
                                    btnTutorial.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ivTutorial.setImageResource(R.drawable.hand_zoom_150dpi);
                                            tvTutorial.setText(getString(R.string.tutorial_4));
                                            btnTutorial.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    SharedPreferences.Editor editor = getSharedPreferences("TUTORIAL2", MODE_PRIVATE).edit();
                                                    editor.putInt("OK2", 1);
                                                    if (editor.commit()) {
                                                        findViewById(R.id.layout_tutorial).setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                            findViewById(R.id.layout_tutorial).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    SharedPreferences.Editor editor = getSharedPreferences("TUTORIAL2", MODE_PRIVATE).edit();
                                                    editor.putInt("OK2", 1);
                                                    if (editor.commit()) {
                                                        findViewById(R.id.layout_tutorial).setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    findViewById(R.id.layout_tutorial).setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            ivTutorial.setImageResource(R.drawable.hand_zoom_150dpi);
                                            tvTutorial.setText(getString(R.string.tutorial_4));
                                            btnTutorial.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    SharedPreferences.Editor editor = getSharedPreferences("TUTORIAL2", MODE_PRIVATE).edit();
                                                    editor.putInt("OK2", 1);
                                                    if (editor.commit()) {
                                                        findViewById(R.id.layout_tutorial).setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                            findViewById(R.id.layout_tutorial).setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    SharedPreferences.Editor editor = getSharedPreferences("TUTORIAL2", MODE_PRIVATE).edit();
                                                    editor.putInt("OK2", 1);
                                                    if (editor.commit()) {
                                                        findViewById(R.id.layout_tutorial).setVisibility(View.GONE);
                                                    }
                                                }
                                            });
                                        }
                                    });
                                    findViewById(R.id.layout_tutorial).setVisibility(View.VISIBLE);
                                } else {
                                    findViewById(R.id.layout_tutorial).setVisibility(View.GONE);
                                }
                            }
                        });

                        // Cancel closes the prompt without touching the selection or the text.
                        alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.cancel();
                            }
                        });

                        alert.show();
                    }
                }
            });
        }

        /**
         * Always 18 for the shown arrays, because onCreate builds one label per entry of
         * templateImages.
         */
        @Override
        public int getItemCount() {
            return labels.size();
        }

        /**
         * Holds the three cell views that bindHolder changes: the name text, the leading gap and
         * the lock icon.
         */
        class TemplateHolder extends RecyclerView.ViewHolder {
            public TextView label;
            View gap;
            View lock;

            TemplateHolder(View itemView) {
                super(itemView);
                label = itemView.findViewById(R.id.text);
                gap = itemView.findViewById(R.id.gap);
                lock = itemView.findViewById(R.id.lock);
            }
        }

        /**
         * The cast holds because onCreateViewHolder only ever returns a TemplateHolder from
         * createHolder.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindHolder((TemplateHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }
    }

    /**
     * Work to run after an interstitial. A return value of true asks showAdThen's close listener
     * to load the next ad.
     */
    interface AdCallback {
        boolean saveImage();
    }
}
