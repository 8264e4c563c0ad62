/*
 * Resolves the app's storage folders: the shared DCIM/Camera and Music/dashen folders, the app's
 * own external files folder, and a cache subfolder for video thumbnails. Each DirInfo pairs an
 * absolute path with the same path relative to the external storage root. The shared and cache
 * folders are created when missing.
 */
package com.zenratix.dashen.utils;

import android.content.Context;
import android.os.Environment;

import com.blankj.utilcode.util.PathUtils;
import com.zenratix.dashen.MainApplication;
import com.zenratix.dashen.R;
import com.zenratix.dashen.bean.DirInfo;

import java.io.File;

public class DirUtil {

    private static final String DEFAULT_SAVE_LOCATION = "default_save_location";

    public static String getMusicDirForDisplay(Context context) {
        // Returns only a label for display, built from a string resource. No folder is created,
        // and the label is not derived from the path getAudioDir uses.
        return Environment.DIRECTORY_MUSIC + "/" + context.getString(R.string.app_name_en_flag);
    }
    /**
     * 获取album放置的目录
     */
    public static DirInfo getAlbumStoragePath(Context context) {
        // The context is not used; albums always go to the public camera folder.
        return getCameraDir();
    }

    /**
     * 获取系统公用相册目录路径
     */
    private static DirInfo getCameraDir() {
        File dcimFile = new File(PathUtils.getExternalDcimPath(), "Camera");
        try {
            // The result of mkdirs is not checked and errors are only printed, so the returned
            // DirInfo may name a folder that does not exist.
            if (!dcimFile.exists())
                dcimFile.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // For example, /storage/emulated/0/DCIM/Camera gives the relative path DCIM/Camera. A path
        // outside the external storage root is returned unchanged.
        return new DirInfo(dcimFile.getAbsolutePath(),
                dcimFile.getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath() + "/", ""));
    }

    /**
     * 获取系统公用音频目录路径
     */
    public static DirInfo getAudioDir(){
        // Files go in the app's own folder inside the public Music directory.
        File musicDir = new File(PathUtils.getExternalMusicPath(), "dashen");
        try {
            if (!musicDir.exists())
                musicDir.mkdirs();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return new DirInfo(musicDir.getAbsolutePath(),
                musicDir.getAbsolutePath().replace(Environment.getExternalStorageDirectory().getAbsolutePath() + "/", ""));
    }

    /**
     * 返回 /sdcard/Android/data/<application package>/files/ 目录，
     * 不存在时就自动创建
     * 有应用卸载时或者系统清理包时，会删除掉
     */
    private static DirInfo getAppExternalFilesDir(Context context){
        // getExternalFilesDir(null) is the app's private files folder on external storage.
        String dir = context.getExternalFilesDir(null).getAbsolutePath();
        return new DirInfo(dir, dir.replace(Environment.getExternalStorageDirectory().getAbsolutePath() + "/", ""));
    }

    /**
     * 获取微信视频缩略图的缓存目录，不存在时创建
     */
    public static File getAppWxVideoThumbDir() {
        // Uses the MainApplication shared instance, so it needs no Context argument but does need
        // the application to have been created already.
        File video_thumb_dir = new File(MainApplication.SharedInstance().getExternalCacheDir(), "wx_video_thumb");
        if (!video_thumb_dir.exists()) {
            video_thumb_dir.mkdirs();
        }
        return video_thumb_dir;
    }

}
