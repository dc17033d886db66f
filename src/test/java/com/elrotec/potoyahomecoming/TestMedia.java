package com.elrotec.potoyahomecoming;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/** Test photos: real JPEG files, and a MediaStore ("media") provider that serves them by row id. */
class TestMedia {
    /**
     * The map is static, so every Provider instance and every test in the JVM sees the same rows.
     * Nothing here removes an entry.
     */
    static final Map<String, String> rows = new HashMap<String, String>();

    /**
     * A solid blue bitmap of the requested size is compressed at quality 90 into the cache dir. A
     * second call with the same name overwrites the file.
     */
    static File writeJpeg(String name, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** Registers the provider and a row for the file; returns the row's content: URI. */
    static Uri addRow(String id, File file) {
        Robolectric.setupContentProvider(Provider.class, "media");
        rows.put(id, file.getPath());
        return Uri.parse("content://media/external/images/media/" + id);
    }

    public static class Provider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor has exactly the requested columns but receives a one-value row, so the
            // projection must name a single column. MatrixCursor.addRow rejects a row whose length
            // differs from the column count.
            MatrixCursor cursor = new MatrixCursor(projection);
            // The id is taken from the first selection argument when one is given, otherwise from
            // the URI's last segment: .../media/42 gives "42". An unknown id leaves the cursor
            // empty.
            String path = rows.get(args != null ? args[0] : uri.getLastPathSegment());
            if (path != null) {
                cursor.addRow(new Object[]{path});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // An id missing from rows gives null here, and new File(null) throws
            // NullPointerException instead of FileNotFoundException.
            return ParcelFileDescriptor.open(new File(rows.get(uri.getLastPathSegment())), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports image/jpeg, whatever it points at.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert gives null, and delete and update report zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
