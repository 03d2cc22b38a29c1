package com.peldatix.greenbook.safetyapp.selectiv_check;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.net.URISyntaxException;

/**
 * Turns the Uri of a picked image into the file path EditPicActivity opens.
 */
public class PathUtil {

    /**
     * A file: Uri gives its path; a content: Uri gives the file path the provider stores for it.
     * Null when the provider has no such column or row.
     */
    public static String getPath(Context context, Uri uri) throws URISyntaxException {
        if (uri == null) {
            throw new URISyntaxException("null", "no image was picked");
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String[] projection = {MediaStore.Images.Media.DATA};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (column >= 0) {
                        return cursor.getString(column);
                    }
                }
            }
            return null;
        }
        throw new URISyntaxException(uri.toString(), "not a file or content Uri");
    }
}
