/*
 * Turns the URI of a picked image into a file path. A file: URI gives its path directly. A
 * media-provider document URI is mapped by its id to a row of the external images table. Any other
 * content: URI is asked for its data column through the content resolver.
 */
package com.elrotec.potoyahomecoming;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Resolves the URI of a picked image to its file path.
 */
class PathUtils {

    /**
     * Returns the path of a file: URI, the MediaStore data column of a content: URI (a media
     * documents URI is first turned into its MediaStore row), or null when none is known.
     */
    static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // This check comes before the content: check because document URIs also use the content
        // scheme, and querying them directly would skip the id lookup.
        if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
            // Document ids have the form "image:42"; the number is the MediaStore row id.
            String id = DocumentsContract.getDocumentId(uri).split(":")[1];
            return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns._ID + "=?", new String[]{id});
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            // Only the first row is read, and an empty cursor gives null. The finally block closes
            // the cursor on every path, including when getColumnIndexOrThrow throws because the
            // data column is missing.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA)) : null;
        } finally {
            cursor.close();
        }
    }
}
