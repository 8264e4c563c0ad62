package com.zenratix.dashen.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.blankj.utilcode.util.EncryptUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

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

    /**
     * The extension of a URL's last path segment, without query or fragment, lower-cased:
     * "http://h/a/list.M3U8?t=1" gives "m3u8"; none gives "".
     */
    public static String getUrlExtension(String url) {
        String path = url.replaceFirst("[?#].*$", "");
        return getExtension(path.substring(path.lastIndexOf('/') + 1)).toLowerCase(Locale.ROOT);
    }

    /** "clip.mp4" gives "mp4"; a name without a dot gives "". */
    public static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    /** "clip.mp4" gives "clip"; a name without a dot is returned whole. */
    public static String getBaseName(String name) {
        int dot = name.lastIndexOf('.');
        return dot < 0 ? name : name.substring(0, dot);
    }

    /**
     * A file name made from a source (a path or URI): its MD5 with the extension, so one source
     * always gets the same name.
     */
    public static String filenameGenerate(String source, String extension) {
        return EncryptUtils.encryptMD5ToString(source).toLowerCase(Locale.ROOT) + "." + extension;
    }

    /** The file path of a file URI or a plain path. */
    public static String getPathFromUri(Uri uri) {
        return uri.getPath();
    }

    /** 1500 gives "1.5 kB" (si) or "1.5 KiB"; below one unit, "999 B". */
    public static String humanReadableBytes(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) {
            return bytes + " B";
        }
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
        return String.format(Locale.ROOT, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
    }

    /** The video's duration in whole seconds; 0 when it can't be read. */
    public static long getVideoDuration(Context context, Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Long.parseLong(ms) / 1000;
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (IOException | RuntimeException ignored) {
            }
        }
    }

    /**
     * The two images side by side, each scaled to one height: the taller one's when baseMax, else
     * the shorter one's.
     */
    public static Bitmap mergeBitmapLR(Bitmap left, Bitmap right, boolean baseMax) {
        int height = baseMax ? Math.max(left.getHeight(), right.getHeight()) : Math.min(left.getHeight(), right.getHeight());
        int leftWidth = left.getWidth() * height / left.getHeight();
        int rightWidth = right.getWidth() * height / right.getHeight();
        Bitmap merged = Bitmap.createBitmap(leftWidth + rightWidth, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(merged);
        canvas.drawBitmap(left, null, new Rect(0, 0, leftWidth, height), null);
        canvas.drawBitmap(right, null, new Rect(leftWidth, 0, leftWidth + rightWidth, height), null);
        return merged;
    }

    /** Writes the image as JPEG for a .jpg/.jpeg file, else PNG; false when it can't be written. */
    public static boolean saveBitmap(Bitmap bitmap, File file) {
        String ext = getExtension(file.getName()).toLowerCase(Locale.ROOT);
        Bitmap.CompressFormat format = ext.equals("jpg") || ext.equals("jpeg") ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG;
        try (OutputStream out = new FileOutputStream(file)) {
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            return false;
        }
    }
}
