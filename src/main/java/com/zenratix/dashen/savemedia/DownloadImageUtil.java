/*
 * Downloads a remote image over HTTP into a randomly named file in the app's external cache
 * directory, then hands that file to SaveMediaUtil.saveMedia as an image and returns the path that
 * saveMedia returns. The user-agent header comes from PlayerUtil. Failures other than
 * SaveMediaException are rewrapped with the download error code.
 */
package com.zenratix.dashen.savemedia;

import android.content.Context;
import android.net.Uri;

import com.blankj.utilcode.util.CloseUtils;
import com.zenratix.dashen.bean.MediaType;
import com.zenratix.dashen.downloader.HttpUtil;
import com.zenratix.dashen.exceptions.SaveMediaException;
import com.zenratix.dashen.utils.PlayerUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import okhttp3.Request;
import okhttp3.Response;

public class DownloadImageUtil {
    private final static String ERROR_UNABLE_TO_DOWNLOAD = "E_UNABLE_TO_DOWNLOAD";

    public static String downloadImage(Context context, String url, String filename) throws SaveMediaException {
        Request.Builder builder = new Request.Builder().url(url);
        builder.addHeader("user-agent", PlayerUtil.getUserAgent(context));

        InputStream is = null;
        OutputStream os = null;
        File file = null;
        Response response = null;
        String mineType = null;
        try {
            response = HttpUtil.getInstance().doSync(builder.build());
            // Only 200 and 206 count as success; a 404, for example, aborts before any cache file
            // is created and rejects with a message ending in 404.
            if (response.code() != 200 && response.code() != 206) {
                throw new SaveMediaException(ERROR_UNABLE_TO_DOWNLOAD, "错误状态码:" + response.code());
            }
            // The response content type is passed on as the MIME type, so saveMedia can derive the
            // extension from it.
            mineType = response.body().contentType().toString();
            file = new File(context.getExternalCacheDir(), UUID.randomUUID().toString());
            is = response.body().byteStream();
            os = new BufferedOutputStream(new FileOutputStream(file));
            byte[] bytes = new byte[4096];
            int read;
            while ((read = is.read(bytes)) > 0) {
                os.write(bytes, 0, read);
            }
            // Closing the output stream here flushes the buffered cache file before saveMedia
            // copies it; the finally block closes the streams again on error paths.
            CloseUtils.closeIO(os, is, response.body());
            // Passing true asks for the cache copy to be removed, which saveMedia acts on only in
            // its path below Android Q.
            return SaveMediaUtil.saveMedia(context, Uri.fromFile(file), MediaType.IMAGE, filename, null, mineType, true);
        } catch (SaveMediaException e) {
            throw e;
        } catch (Exception e) {
            throw new SaveMediaException(ERROR_UNABLE_TO_DOWNLOAD, "下载发生错误:" + e.getMessage());
        } finally {
            CloseUtils.closeIO(os, is);
        }
    }


}
