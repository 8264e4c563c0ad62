/*
 * Copies a media file into shared storage and registers it in MediaStore, returning the saved
 * file's path. saveMedia normalizes the URI, filename, extension and MIME type, then picks one of
 * two paths by SDK level. Below Android Q it copies into a public directory and inserts a row
 * pointing at the file. On Q and above it inserts a MediaStore row first and streams the bytes
 * into the returned content URI. Both paths go through insertToMediaTable, which fills in names,
 * timestamps and metadata read from the source.
 */
package com.zenratix.dashen.savemedia;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.blankj.utilcode.util.CloseUtils;
import com.facebook.common.logging.FLog;
import com.zenratix.dashen.R;
import com.zenratix.dashen.bean.MediaType;
import com.zenratix.dashen.exceptions.SaveMediaException;
import com.zenratix.dashen.utils.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.util.Objects;

public class SaveMediaUtil {
    private final static String ERROR_UNABLE_TO_SAVE = "E_UNABLE_TO_SAVE";
    private final static String ERROR_UNABLE_TO_LOAD = "E_UNABLE_TO_LOAD";
    private final static String ERROR_MISSING_PARAMS = "MISSING_PARAMS";
    private final static String CAMERA = "Camera";

    public static String saveMedia(Context context, Uri uri, MediaType type, String filename, String extension, String mimeType, Boolean deleteSourceFile) throws SaveMediaException {
        if (uri.toString().startsWith("/")) {
            uri = Uri.parse("file://" + uri.toString());
        }
        if (context == null || uri == null || type == null) {
            throw new SaveMediaException(ERROR_MISSING_PARAMS, "[saveMedia] missing params");
        }
        filename = FileUtil.buildValidFilename(filename);
        // Example: extension empty and mimeType "image/png" gives extension "png", which becomes
        // ".png" below.
        if (TextUtils.isEmpty(extension) && !TextUtils.isEmpty(mimeType)) {
            //调用方没有传入扩展名，根据mime_type获取扩展名
            if (mimeType.equalsIgnoreCase("application/octet-stream")) {
                //有些第三方应用的mime_type类型为("application/octet-stream"),需要自己替换类型
                mimeType = type.getDefaultMimeType();
            }
            extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        }
        // After this point extension is either empty or starts with a dot, which the substring(1)
        // below and the filename concatenations rely on.
        if (extension == null) extension = "";
        if (!TextUtils.isEmpty(extension)) {
            extension = "." + extension;
        }
        // Example: extension ".mp4" with no MIME type looks up "mp4" and gets "video/mp4".
        if (TextUtils.isEmpty(mimeType) && !TextUtils.isEmpty(extension)) {
            //mime_type为空的情况下根据扩展名(不含".")获取mime_type
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.substring(1));
        }
        // Covers a null MIME type and any type MediaType rejects, so a value always reaches
        // MediaStore.
        if (!MediaType.isValidMediaMimeType(mimeType)) {
            mimeType = type.getDefaultMimeType();
        }
        // "image/jpg" is swapped for the image default MIME type.
        if ("image/jpg".equals(mimeType)) {
            mimeType = MediaType.IMAGE.getDefaultMimeType();
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            //处理文件名，避免不同文件id重复
            filename = filename + "(" + System.currentTimeMillis() + ")" + extension;
            return saveMediaFileForAboveAndroidQ(context, filename, uri, type, mimeType);
        } else {
            //filename不包括扩展名
            return saveMediaFileForUnderAndroidQ(context, uri, type, filename, extension, mimeType, deleteSourceFile);
        }
    }

    /**
     * AndroidQ以下版本使用，复制文件到公共目录并插入媒体库。
     */
    private static String saveMediaFileForUnderAndroidQ(
            Context context,
            Uri uri,
            MediaType type,
            String filename,
            String extension,
            String mimeType,
            Boolean deleteSourceFile
    ) throws SaveMediaException {
        // The source is read as a plain file path, so this path expects a file URI.
        final File sourceFile = new File(uri.getPath());
        FileChannel inputChanel = null, destinationChanel = null;
        File appDir;
        if (MediaType.AUDIO.equals(type)) {
            // Audio goes to Music under a folder named by the app_name_en_flag string; every other
            // type goes to DCIM/Camera.
            appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), context.getString(R.string.app_name_en_flag));
        } else {
            appDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), CAMERA);
        }
        // mkdirs can fail when external storage write permission has not been granted.
        if (!appDir.exists() && !appDir.mkdirs()) {
            throw new SaveMediaException(ERROR_UNABLE_TO_LOAD, "Album Directory not created. Did you request WRITE_EXTERNAL_STORAGE?");
        }
        if (!appDir.isDirectory()) {
            throw new SaveMediaException(ERROR_UNABLE_TO_LOAD, "External media storage directory not available");
        }
        try {
            File destinationFile = new File(appDir, filename + extension);
            int n = 1;
            // createNewFile returns false when the name is already taken, so the loop tries
            // "cat.png", then "cat(1).png", "cat(2).png" and so on. The name it creates is then
            // reserved for this copy.
            while (!destinationFile.createNewFile()) {
                destinationFile = new File(appDir, filename + "(" + n + ")" + extension);
                n++;
            }

            inputChanel = new FileInputStream(sourceFile).getChannel();
            destinationChanel = new FileOutputStream(destinationFile).getChannel();
            // Copies the whole source, from position 0 through its current size.
            destinationChanel.transferFrom(inputChanel, 0, inputChanel.size());
            // Both channels are closed before the insert so the copy is complete on disk; the
            // finally block closes them again quietly on failure.
            inputChanel.close();
            destinationChanel.close();
            // The source is deleted only after a successful copy; a null flag counts as false.
            if (deleteSourceFile != null && deleteSourceFile) {
                //删除源文件
                sourceFile.delete();
            }
            ContentValues values = new ContentValues();
            // Below Q, the DATA column is what ties the MediaStore row to the copied file. The
            // insert result is ignored and the absolute path is returned.
            values.put(MediaStore.MediaColumns.DATA, destinationFile.getAbsolutePath());
            insertToMediaTable(context, values, destinationFile.getName(), Uri.fromFile(destinationFile), type, mimeType);
            return destinationFile.getAbsolutePath();
        } catch (Exception e) {
            throw new SaveMediaException(ERROR_UNABLE_TO_SAVE, e.getMessage());
        } finally {
            CloseUtils.closeIOQuietly(inputChanel, destinationChanel);
        }
    }

    /**
     * AndroidQ及以上版本使用，先插入媒体库，再通过ContentResolver写入文件内容。
     */
    private static String saveMediaFileForAboveAndroidQ(
            Context context,
            String filename,
            Uri uri,
            MediaType type,
            String mimeType
    ) throws SaveMediaException {
        // RELATIVE_PATH places the new item in the same folders the pre-Q path writes to.
        final ContentValues values = new ContentValues();
        if (MediaType.AUDIO.equals(type)) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MUSIC + "/" + context.getString(R.string.app_name_en_flag));
        } else {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/" + CAMERA);
        }

        InputStream inputStream = null;
        OutputStream outputStream = null;
        Uri dstUri;
        // The row is inserted first to obtain a writable content URI; a null result rejects with
        // the media-library insert error.
        if ((dstUri = insertToMediaTable(context, values, filename, uri, type, mimeType)) != null) {
            try {
                // Opening the source through ContentResolver lets file and content URIs both be
                // copied.
                inputStream = context.getContentResolver().openInputStream(uri);
                outputStream = context.getContentResolver().openOutputStream(dstUri);

                final byte[] sConverterBuffer = new byte[4096];
                int lengthOfRead;
                // Copies in 4096-byte chunks until read returns -1.
                while ((lengthOfRead = inputStream.read(sConverterBuffer)) != -1) {
                    outputStream.write(sConverterBuffer, 0, lengthOfRead);
                }
                // The broadcast asks the media scanner to index the new item.
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                mediaScanIntent.setData(dstUri);
                context.sendBroadcast(mediaScanIntent);
            } catch (Exception e) {
                FLog.e("ReactNative", "写文件到相册发生错误", e);
                // Closes the streams and deletes the just-inserted row, so a failed copy leaves no
                // half-written MediaStore entry.
                CloseUtils.closeIOQuietly(outputStream, inputStream);
                try {
                    context.getContentResolver().delete(dstUri, null, null);
                } catch (Exception deleteError) {
                    deleteError.printStackTrace();
                }
                throw new SaveMediaException(ERROR_UNABLE_TO_SAVE, e.getMessage());
            } finally {
                try {
                    CloseUtils.closeIOQuietly(outputStream, inputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Returns the file path that FileUtil resolves for the new content URI.
            return FileUtil.getRealPathFromURI(context, dstUri);
        } else {
            throw new SaveMediaException(ERROR_UNABLE_TO_SAVE, "插入媒体库失败");
        }
    }

    /**
     * 插入uri到媒体数据表中
     */
    private static Uri insertToMediaTable(Context context, ContentValues extraInfo, String filename, Uri uri, MediaType type, String mimeType) {
        extraInfo.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
        extraInfo.put(MediaStore.MediaColumns.TITLE, filename);
        extraInfo.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        long currentTimeMillis = System.currentTimeMillis();
        //处理时间单位 秒 毫秒
        long now = currentTimeMillis / 1000;
        extraInfo.put(MediaStore.MediaColumns.DATE_ADDED, now);
        extraInfo.put(MediaStore.MediaColumns.DATE_MODIFIED, now);
        // Author, artist and date-taken are only set on Android R and above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            extraInfo.put(MediaStore.MediaColumns.AUTHOR, context.getString(R.string.app_name_en_flag));
            extraInfo.put(MediaStore.MediaColumns.ARTIST, context.getString(R.string.app_name_en_flag));
            extraInfo.put(MediaStore.MediaColumns.DATE_TAKEN, currentTimeMillis);
        }
        Uri collection;
        switch (type) {
            // default sits before IMAGE, so any other MediaType falls through to the images
            // collection.
            default:
            case IMAGE:
                collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                break;
            case VIDEO:
                collection = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                break;
            case AUDIO:
                collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
        }
        // Metadata is added before the insert so duration and dimensions land in the same row.
        addExtraMediaInfo(context, uri, extraInfo, type);
        ContentResolver contentResolver = context.getContentResolver();
        return contentResolver.insert(collection, extraInfo);
    }

    /**
     * Reads duration for video and audio, and width and height for video and images, from the
     * source URI. Every failure is swallowed, so the save continues with whatever values were
     * already added.
     */
    private static void addExtraMediaInfo(Context context, Uri uri, ContentValues extraInfo, MediaType type) {
        try {
            MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
            try {
                metadataRetriever.setDataSource(context, uri);
                if (MediaType.VIDEO.equals(type) || MediaType.AUDIO.equals(type)) {
                    // requireNonNull turns missing metadata into an exception caught below; for a
                    // video, a missing duration also skips the width and height.
                    extraInfo.put(MediaStore.MediaColumns.DURATION, Long.parseLong(Objects.requireNonNull(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))));

                }
                if (MediaType.VIDEO.equals(type) || MediaType.IMAGE.equals(type)) {
                    extraInfo.put(MediaStore.MediaColumns.WIDTH, Integer.parseInt(Objects.requireNonNull(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))));
                    extraInfo.put(MediaStore.MediaColumns.HEIGHT, Integer.parseInt(Objects.requireNonNull(metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))));
                }
            } finally {
                // Releases the retriever even when a lookup throws.
                metadataRetriever.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
