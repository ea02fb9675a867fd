/*
 * Turns an Android URI into a file system path. File URIs give their own path, and three
 * document-provider authorities are mapped to a storage path or to a media or downloads row. Any
 * other content URI is queried directly, and every query ends in getDataColumn, which reads the
 * _data column of the first row.
 */
package com.zaltano;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

/**
 * Finds the file path behind a file:// or content:// URI, or null where there is none.
 */
public class FileUtils {

    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // A null authority becomes the empty string because a switch on a null String throws
        // NullPointerException; the empty string then falls to default.
        String authority = uri.getAuthority() == null ? "" : uri.getAuthority();
        switch (authority) {
            case "com.android.externalstorage.documents": {
                // "primary:Music/a.mp3" lies under the external storage directory.
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                return new File(Environment.getExternalStorageDirectory(), split[1]).getPath();
            }
            case "com.android.providers.downloads.documents": {
                // The document id is parsed as a number and appended as a row id, so an id of 42
                // queries the public downloads URI ending in /42; a non-numeric id makes parseLong
                // throw NumberFormatException.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        Long.parseLong(DocumentsContract.getDocumentId(uri)));
                return getDataColumn(context, contentUri, null, null);
            }
            case "com.android.providers.media.documents": {
                String[] split = DocumentsContract.getDocumentId(uri).split(":");
                Uri contentUri;
                // Every prefix other than image or video goes to the audio collection; for
                // image:12 the images URI is queried with _id=? and 12.
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
            }
            default:
                return getDataColumn(context, uri, null, null);
        }
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = context.getContentResolver().query(uri, new String[]{"_data"}, selection, selectionArgs, null);
        if (cursor == null) {
            return null;
        }
        try {
            // With no rows the result is null, and finally closes the cursor either way.
            return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndexOrThrow("_data")) : null;
        } finally {
            cursor.close();
        }
    }
}
