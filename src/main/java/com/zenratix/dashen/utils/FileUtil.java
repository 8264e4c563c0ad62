package com.zenratix.dashen.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

public class FileUtil {

    /**
     * Replaces each character a file name can't hold (path separators, control characters and
     * the ones FAT storage refuses) with "_"; an empty name becomes the current time in ms.
     */
    public static String buildValidFilename(String name) {
        if (TextUtils.isEmpty(name)) {
            return String.valueOf(System.currentTimeMillis());
        }
        return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f\\x7f]", "_");
    }

    /**
     * The file path a media content URI stands for (its DATA column), or null when the resolver
     * has no row for it.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        }
        return null;
    }
}
