/*
 * Keeps the download process in the foreground with an ongoing notification and holds a partial
 * wake lock while the service instance lives. Shared state lives in the companion object: running,
 * activeCount and timedOut are volatile flags read and written both by callers (startIfNeeded,
 * update, stop) and by the instance's callbacks. startIfNeeded launches the service once, and
 * onStartCommand then promotes it with a notification built from activeCount. update refreshes
 * that text, while stop or a foreground timeout clears the flags and ends the service. After
 * timedOut is set, this process never starts the service again.
 */
package expo.modules.backgrounddownloader

import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

import androidx.core.app.NotificationCompat

/**
 * Foreground Service:在下载活跃期间以常驻通知提升进程优先级,并持 WakeLock 让 CPU 工作。
 *
 * 关键设计:
 * - 多下载并发共享一个 service 实例,通知文字显示活跃下载数
 * - 前台服务超时(两个 onTimeout 入口)时干净释放并停止服务
 * - WakeLock 3h 封顶
 */
class DownloadForegroundService : Service() {

    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
        wakeLock = pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK, "dashen:download",
        ).apply {
            // Not reference counted, so the single release in onDestroy frees it whatever the
            // number of acquires.
            setReferenceCounted(false)
            // The timed acquire lets the lock lapse by itself after 3 hours even if onDestroy
            // never runs.
            acquire(WAKELOCK_TIMEOUT_MS)
        }
    }

    override fun onDestroy() {
        // The timed lock may already have expired, and releasing an unheld wake lock throws, hence
        // the isHeld check.
        wakeLock?.let { if (it.isHeld) it.release() }
        wakeLock = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** 前台服务超时回调(旧签名)。 */
    @Suppress("DEPRECATION")
    override fun onTimeout(startId: Int) {
        handleForegroundTimeout()
    }

    /** 前台服务超时回调(带服务类型的签名)。 */
    @Suppress("DEPRECATION")
    override fun onTimeout(startId: Int, fgsType: Int) {
        handleForegroundTimeout()
    }

    /** 两个 onTimeout 入口复用:标记超时 → 清零计数 → stopForeground → stopSelf。 */
    private fun handleForegroundTimeout() {
        // timedOut is set before stopping, so later startIfNeeded calls return at once.
        timedOut = true
        running = false
        activeCount = 0
        // STOP_FOREGROUND_REMOVE also takes the notification away.
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    @Suppress("DEPRECATION")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // startForeground is called first on every start, because a service launched via
            // startForegroundService must call it promptly.
            startForeground(NOTIFICATION_ID, buildNotification(this, activeCount))
        } catch (e: Exception) {
            // 前台启动失败:标记超时,本进程此后不再尝试启动前台服务
            timedOut = true
            running = false
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // A null intent means the system restarted the sticky service; with no downloads counted
        // there is nothing to show, so it stops.
        if (intent == null && activeCount <= 0) {
            stopSelf(startId)
            return START_NOT_STICKY
        }
        return START_STICKY
    }

    companion object {
        private const val NOTIFICATION_ID = 1001
        private const val CHANNEL_ID = "dashen.downloader"
        // 3h WakeLock 封顶
        private const val WAKELOCK_TIMEOUT_MS = 3L * 60 * 60 * 1000

        @Volatile private var running = false
        @Volatile private var activeCount = 0
        // 前台服务超时或启动失败后置位;此后本进程内 startIfNeeded 不再启动服务
        @Volatile private var timedOut = false

        /** 通知点击跳转的深链;为 null 时通知不可点击。 */
        @Volatile var notificationDeepLink: String? = null

        /**
         * 下载启动时调用:服务未运行且未超时时启动服务。
         * 启动失败则记 warn 日志并降级为无通知;`running` 翻 false 让后续调用仍可重试。
         */
        fun startIfNeeded(context: Context) {
            if (running || timedOut) return
            running = true
            val intent = Intent(context, DownloadForegroundService::class.java)
            try {
                // importance > IMPORTANCE_FOREGROUND 即处于后台:O+ 后台须走 startForegroundService
                val info = ActivityManager.RunningAppProcessInfo()
                ActivityManager.getMyMemoryState(info)
                val inForeground = info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !inForeground) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                running = false
                Log.w("BgDownloader", "[fgs] startIfNeeded failed (${e.message}), degrade to no-notification")
            }
        }

        /**
         * 下载数变化时调用:记录数量,服务运行中则刷新通知文字。
         */
        fun update(context: Context, downloadCount: Int) {
            // The count is stored even when the service is not running, so the next onStartCommand
            // builds its notification from it.
            activeCount = downloadCount
            // A count of zero or less leaves the current notification untouched; stop is what ends
            // the service.
            if (!running || downloadCount <= 0) return
            val nm = context.getSystemService(NotificationManager::class.java) ?: return
            nm.notify(NOTIFICATION_ID, buildNotification(context, downloadCount))
        }

        fun stop(context: Context) {
            // Calling stop when not running does nothing, so repeated calls are harmless.
            if (!running) return
            running = false
            activeCount = 0
            context.stopService(Intent(context, DownloadForegroundService::class.java))
        }

        /** 通知样式 */
        private fun buildNotification(context: Context, activeCount: Int): Notification {
            // Notification channels exist only from Android O; creating one again with the same id
            // is allowed, so this runs on every build.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val nm = context.getSystemService(NotificationManager::class.java)
                val channel = NotificationChannel(
                    CHANNEL_ID, "下载",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply {
                    description = "下载任务进度提示"
                    setShowBadge(false)
                }
                nm?.createNotificationChannel(channel)
            }

            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle("正在下载")
                .setContentText(if (activeCount >= 1) "$activeCount 个视频下载中" else "视频下载中")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSilent(true)         // 不震 不发出声

            // PendingIntent:点击通知 → 打开深链
            val deepLink = notificationDeepLink
            if (deepLink != null) {
                val tapIntent = Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).apply {
                    // setPackage keeps the deep link inside this app.
                    setPackage(context.packageName)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                // FLAG_IMMUTABLE is required for PendingIntents on newer Android, and
                // FLAG_UPDATE_CURRENT swaps in the current deep link for request code 0.
                val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                builder.setContentIntent(
                    PendingIntent.getActivity(context, 0, tapIntent, pendingFlags)
                )
            }

            return builder.build()
        }
    }
}
