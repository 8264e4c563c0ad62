/*
 * Builds and posts status-bar notifications through the application context from Utils.getApp(),
 * and starts services. Each builder method first registers its channel via afterO on Android O and
 * later, because a notification can only show on a channel that exists. It then builds an ongoing,
 * non-auto-cancel notification with the launcher icon and default sound. Posted notifications are
 * keyed by id, so a later call with the same id replaces the shown one, and cancelNotification
 * removes it.
 */
package com.zenratix.dashen.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.blankj.utilcode.util.Utils;
import com.zenratix.dashen.R;

public class NotificationUtil {

    /**
     * 显示带进度的通知
     */
    public static void sendProgressNotification(int id, String channelId, String channelName, String title, int progress, PendingIntent pendingIntent) {
        NotificationManager notificationManager = (NotificationManager) Utils.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtil.afterO(notificationManager, channelId, channelName);
        }
        // The bar is determinate with a fixed maximum of 100, so progress acts as a percentage: 45
        // draws the bar 45% full. setOnlyAlertOnce stops the alert from replaying when this is
        // called again with the same id to update it.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(Utils.getApp(), channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setWhen(System.currentTimeMillis())
                .setProgress(100, progress, false)
                .setOnlyAlertOnce(true)
                .setAutoCancel(false)
                .setOngoing(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND);
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        notificationManager.notify(id, builder.build());
    }

    /**
     * This is the way to remove notifications posted here, since they are ongoing and not
     * auto-cancelled and so cannot be swiped or tapped away.
     */
    public static void cancelNotification(int id) {
        ((NotificationManager) Utils.getApp().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /**
     * Returns the notification without posting it, so the caller decides how to show it; its
     * channel is already registered, so it can be used on O and later.
     */
    public static Notification createNotification(String channelId, String channelName, String title, String content, PendingIntent pendingIntent) {
        NotificationManager notificationManager = (NotificationManager) Utils.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtil.afterO(notificationManager, channelId, channelName);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(Utils.getApp(), channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setWhen(System.currentTimeMillis())
                .setContentText(content)
                .setAutoCancel(false)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setDefaults(NotificationCompat.DEFAULT_SOUND);

        return builder.build();
    }

    /**
     * Same as the progress variant, but with body text, no bar and no setOnlyAlertOnce, so an
     * update with the same id is not limited to alerting once.
     */
    public static void sendNotification(int id, String channelId, String channelName, String title, String content, PendingIntent pendingIntent) {
        NotificationManager notificationManager = (NotificationManager) Utils.getApp().getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtil.afterO(notificationManager, channelId, channelName);
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(Utils.getApp(), channelId)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setWhen(System.currentTimeMillis())
                .setContentText(content)
                .setAutoCancel(false)
                .setOngoing(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND);
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        notificationManager.notify(id, builder.build());
    }

    /**
     * NotificationChannel exists only from API 26, so each caller here guards this with an SDK
     * check. IMPORTANCE_LOW makes the channel's notifications silent on O and later, despite the
     * builder's sound default.
     */
    public static void afterO(NotificationManager notificationManager, String channelId, String channelName) {
        NotificationChannel channel = new NotificationChannel(channelId, channelName,
                NotificationManager.IMPORTANCE_LOW);
        channel.enableLights(true);
        channel.setShowBadge(true);
        notificationManager.createNotificationChannel(channel);
    }

    /**
     * From O on, a service started with startForegroundService must call startForeground soon
     * afterwards or the system raises an error; older versions use a plain startService.
     */
    public static void startForegroundService(Context context, Class<?> cls) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, cls));
        } else {
            context.startService(new Intent(context, cls));
        }
    }
}
