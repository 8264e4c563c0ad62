/*
 * Works with Storage Access Framework tree URIs through the ContentResolver of the Context passed
 * to the constructor. It walks a document tree to collect matching subfolders, lists a folder's
 * children with their size and modification time, and writes PNG thumbnails of videos. It also
 * builds tree URIs under Android/data from plain paths, in the same form the listing methods
 * accept. Reading through those URIs still depends on the app holding access to that tree.
 */
package com.zenratix.dashen.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.util.Log;

import com.zenratix.dashen.bean.UrlInfo;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class AndroidFileUtil {
    private static final String TAG = "AndroidRFileUtil";
    private Context context;

    public AndroidFileUtil(Context context) {
        this.context = context;
    }

    /**
     * 递归查询
     */
    public List<Uri> searchDir(Uri uri) {
        // Listing a folder needs both the tree URI and that folder's document id. The same tree
        // URI is reused for every child, so every result stays inside the original tree.
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));

        List<Uri> uriList = new ArrayList<>();
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = null;
        try {
            cursor = contentResolver.query(
                    childrenUri,
                    new String[]{
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_MIME_TYPE,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME
                    },
                    null,
                    null,
                    null
            );

            // Columns are read by their position in the projection: 0 is the document id, 1 the
            // MIME type, 2 the display name.
            while (cursor.moveToNext()) {
                // Folders have the MIME type vnd.android.document/directory, so this test keeps
                // folders only.
                if (cursor.getString(1).contains("directory")) {
                    // A folder whose name is exactly 32 characters long, or is "finder", is
                    // searched recursively, and its results are merged into this list depth-first.
                    if ((cursor.getString(2).length() == 32) || cursor.getString(2).equals("finder")) {
                        List<Uri> uriList1 = searchDir(DocumentsContract.buildDocumentUriUsingTree(uri,
                                cursor.getString(0)));
                        uriList.addAll(uriList1);
                    } else if (cursor.getString(2).equals("video") && uri.toString().contains("finder")) {
                        uriList.add(DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0)));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure ends the scan, and the method returns what was collected so far, which
            // may be empty.
            Log.e(TAG, "查找目录发生错误，可能目录不存在", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return uriList;
    }

    public List<UrlInfo> getDirFiles(Uri uri) {
        Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
        ContentResolver contentResolver = context.getContentResolver();

        List<UrlInfo> videoUris = new ArrayList<>();
        // Unlike searchDir, this method does not catch errors from the query or from reading rows;
        // they reach the caller.
        Cursor query = contentResolver.query(
                childrenUri,
                new String[]{
                        DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                        DocumentsContract.Document.COLUMN_SIZE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED
                },
                null,
                null,
                null
        );
        try {
            while (query.moveToNext()) {
                // Every child, file or folder alike, becomes a UrlInfo holding its document URI,
                // its size in bytes and its last-modified time in epoch milliseconds.
                UrlInfo urlInfo = new UrlInfo(DocumentsContract.buildDocumentUriUsingTree(uri, query.getString(0)), query.getLong(1), query.getLong(2));
                videoUris.add(urlInfo);
            }
        } finally {
            // Closing in finally releases the cursor even if building a UrlInfo throws.
            query.close();
        }
        return videoUris;
    }

    /**
     * 创建视频的缩略图
     * @param uri   文件uri
     * @param file  创建的缩略图文件
     */
    public void createVideoThumb(Uri uri, File file) {
        try {
            MediaMetadataRetriever media = new MediaMetadataRetriever();
            Bitmap bitmap;
            Bitmap thumbView;
            try {
                media.setDataSource(context, uri);
                // The time is given in microseconds, so 500 means 0.5 ms. OPTION_NEXT_SYNC takes
                // the first sync frame at or after that time, which is a frame near the start of
                // the video.
                bitmap = media.getFrameAtTime(500, MediaMetadataRetriever.OPTION_NEXT_SYNC);
                // extractThumbnail scales and centre-crops to exactly 500×500. For example, a
                // 1920×1080 frame keeps its middle 1080×1080 square before it is scaled down.
                thumbView = ThumbnailUtils.extractThumbnail(bitmap, 500, 500);
            } finally {
                // The retriever is released before the file is written, even when reading the
                // frame fails.
                media.release();
            }
            if (bitmap != null) {
                FileOutputStream fileOutputStream = new FileOutputStream(file);
                // PNG is lossless, so the quality value of 100 has no effect.
                thumbView.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                fileOutputStream.close();
                bitmap.recycle();
                thumbView.recycle();
            } else {
                BuglyLog.e(TAG, "生成视频缩略图异常, bitmap为null");
            }
        } catch (Exception e) {
            // Any failure, including a file that cannot be written, is only logged. The caller
            // cannot tell whether a thumbnail was written.
            e.printStackTrace();
            BuglyLog.e(TAG, "生成视频缩略图异常", e);
        }
    }

    public Uri convertAndroidDataPathToUri(String androidDataPath) {
        // Empty segments from leading, trailing or doubled slashes are skipped in the loop below.
        String[] split = androidDataPath.split("/");
        StringBuilder uriBobmSbiuilder =
                new StringBuilder("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata");
        for (String s : split) {
            if (s.length() != 0) {
                // For example, "/com.example/files" appends %2Fcom.example%2Ffiles, giving the
                // document id primary:Android/data/com.example/files. Segments are appended as
                // they are, without encoding.
                uriBobmSbiuilder.append("%2F").append(s);
            }
        }
        return Uri.parse(uriBobmSbiuilder.toString());
    }
}
