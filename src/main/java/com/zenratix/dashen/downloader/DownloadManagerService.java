/*
 * Runs an Android bound service that keeps download task managers in a map keyed by business task
 * id and exposes them through its binder. Clients bind, then start, pause, resume, stop or look up
 * tasks by id, and each call goes to that task's manager. Clients also report the number of active
 * tasks, which drives the service's foreground state and its single notification.
 */
package com.zenratix.dashen.downloader;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zenratix.dashen.MainActivity;
import com.zenratix.dashen.utils.NotificationUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DownloadManagerService extends Service {
    
    private static final String CHANNEL_ID = "channel_id_1";
    private static final String CHANNEL_NAME = "channel_name_1";
    public static final int VIDEO_DOWNLOAD_NOTIFICATION_ID = 1;
    
    public static final String SHOW_DOWNLOADER_FROM_NOTIFICATION = "show_downloader_from_notification";
    
    /**
     * ConcurrentHashMap lets binder calls on different threads read and write the map. It rejects
     * null keys, so a request with a null business id throws on put or get.
     */
    private Map<String, TaskManager> mDownloadTasks = new ConcurrentHashMap<>();
    
    private volatile boolean isForegroundService;
    
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return new DownloadManagerBinder();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    public class DownloadManagerBinder extends Binder {
        
        public void startDownload(DownloadRequest request, DownloadListener downloadListener) {
            TaskManager taskManager = new TaskManager(request, downloadListener, DownloadManagerService.this);
            
            // Putting under an existing id replaces the earlier entry, so later pause, resume and
            // stop calls reach only the newest manager.
            mDownloadTasks.put(request.getBusinessTaskId(), taskManager);
            
            taskManager.start();
        }
        
        public void pauseTask(String uniqueTaskId) {
            TaskManager taskManager = mDownloadTasks.get(uniqueTaskId);
            if (taskManager != null) {
                taskManager.pause();
            }
        }
        
        public void resumeTask(String uniqueTaskId) {
            TaskManager taskManager = mDownloadTasks.get(uniqueTaskId);
            if (taskManager != null) {
                // Resume calls start again on the same manager rather than creating a new one;
                // unknown ids are ignored.
                taskManager.start();
            }
        }
        
        public void stopTask(String uniqueTaskId) {
            TaskManager taskManager = mDownloadTasks.get(uniqueTaskId);
            if (taskManager != null) {
                // The manager is cancelled while it can still be found by id; after removal,
                // pause, resume and getTask for that id find nothing.
                taskManager.cancel();
                mDownloadTasks.remove(uniqueTaskId);
            }
        }
        
        public TaskManager getTask(String uniqueTaskId) {
            return mDownloadTasks.get(uniqueTaskId);
        }
        
        public void sendNotification(int taskNum) {
            doSendNotification(taskNum);
        }
    }
    
    /**
     * Synchronized so that, across binder threads, the flag check and the foreground and
     * notification calls run one call at a time. A count of zero or less clears the flag and stops
     * foreground with removal of its notification.
     */
    public synchronized void doSendNotification(int taskNum) {
        String contentText;
        if (taskNum <= 0) {
            contentText = "暂无后台下载任务";
        } else {
            contentText = taskNum + "个任务正在下载";
        }
        
        if (taskNum > 0 && !isForegroundService) {
            Notification notification = NotificationUtil.createNotification(
                    CHANNEL_ID, CHANNEL_NAME, "下载列表", contentText,
                    PendingIntent.getActivity(DownloadManagerService.this, VIDEO_DOWNLOAD_NOTIFICATION_ID,
                            new Intent(SHOW_DOWNLOADER_FROM_NOTIFICATION, null, DownloadManagerService.this, MainActivity.class),
                            PendingIntent.FLAG_UPDATE_CURRENT)
            );
            startForeground(VIDEO_DOWNLOAD_NOTIFICATION_ID, notification);
        }
        
        if (taskNum > 0) {
            // This uses the same notification id as startForeground. FLAG_UPDATE_CURRENT with the
            // same request code refreshes a matching PendingIntent instead of creating another.
            NotificationUtil.sendNotification(VIDEO_DOWNLOAD_NOTIFICATION_ID, CHANNEL_ID, CHANNEL_NAME,
                    "下载列表", contentText,
                    PendingIntent.getActivity(DownloadManagerService.this, VIDEO_DOWNLOAD_NOTIFICATION_ID,
                            new Intent(SHOW_DOWNLOADER_FROM_NOTIFICATION, null, DownloadManagerService.this, MainActivity.class),
                            PendingIntent.FLAG_UPDATE_CURRENT)
            );
        } else {
            isForegroundService = false;
            stopForeground(true);
        }
    }
}
