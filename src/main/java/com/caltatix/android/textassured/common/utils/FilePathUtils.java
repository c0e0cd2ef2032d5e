/*
 * Resolves a picked content or file Uri to a readable absolute path. File Uris return their path
 * as is. For document Uris from external storage, downloads or media, the document id is mapped
 * either to a direct path or to a query against the _data column. If no readable file comes out of
 * that, the content is streamed into a new cache file and that file's path is returned.
 */
package com.caltatix.android.textassured.common.utils;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked image's Uri into a plain file path the app can copy from.
 */
public class FilePathUtils {

    /**
     * Returns an absolute path for a file or content Uri, or null when it cannot be read. Content
     * that has no readable file behind it is copied into the cache directory first.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Any scheme other than file or content gives null.
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        Uri queryUri = uri;
        String selection = null;
        String[] selectionArgs = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // Document ids are type and value joined by a colon, e.g. "image:42" splits into
            // ["image", "42"].
            String[] split = docId.split(":");
            switch (uri.getAuthority()) {
                case "com.android.externalstorage.documents":
                    if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
                        // For example, "primary:DCIM/a.jpg" becomes the external storage directory
                        // plus "/DCIM/a.jpg". Other volumes break out and query the Uri itself.
                        return Environment.getExternalStorageDirectory() + "/" + split[1];
                    }
                    break;
                case "com.android.providers.downloads.documents":
                    if (docId.startsWith("raw:")) {
                        // "raw:" ids already hold a path, e.g. "raw:/storage/x.jpg" gives
                        // "/storage/x.jpg".
                        return docId.substring(4);
                    }
                    try {
                        queryUri = ContentUris.withAppendedId(
                                Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    } catch (NumberFormatException e) {
                        queryUri = uri;
                    }
                    break;
                case "com.android.providers.media.documents":
                    // "image:42" queries the external images table with _ID = 42. Other media
                    // types keep querying the document Uri.
                    if ("image".equals(split[0]) && split.length > 1) {
                        queryUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                        selection = MediaStore.Images.Media._ID + "=?";
                        selectionArgs = new String[]{split[1]};
                    }
                    break;
            }
        }
        String path = getDataColumn(context, queryUri, selection, selectionArgs);
        // A path is only returned if the file can actually be read, so a stale or inaccessible
        // path falls through to the copy.
        if (path != null && new File(path).canRead()) {
            return path;
        }
        return copyToCache(context, uri);
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (RuntimeException e) {
            // providers without a _data column or without access
        }
        return null;
    }

    private static String copyToCache(Context context, Uri uri) {
        // The timestamp keeps each copy's name distinct, and the name always ends in .jpg whatever
        // the content is.
        File file = new File(context.getCacheDir(), "picked_" + System.currentTimeMillis() + ".jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch (IOException | RuntimeException e) {
            // A partly written copy is deleted and null is returned.
            file.delete();
            return null;
        }
        return file.getPath();
    }
}
