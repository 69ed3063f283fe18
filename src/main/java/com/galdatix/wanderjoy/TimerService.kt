/*
 * Foreground service that counts down to a session end time and refreshes its notification every
 * second. At the end it stores Disconnected, sends the OpenVPN stop action, broadcasts
 * ACTION_TIMER_EXPIRED and posts a timeout notice. The companion start and stop functions are its
 * entry points; a sticky restart without an action resumes from the end time stored in
 * AppPreferences.
 */
package com.galdatix.wanderjoy

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.lanlevio.openvpn.service.OpenVPNService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class TimerService : Service() {
    /**
     * A SupervisorJob keeps one failed countdown from cancelling the scope; onDestroy cancels only
     * countdownJob.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var countdownJob: Job? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
    }

    /**
     * START and the restart path need a positive end time; otherwise the service stops itself.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val prefs = AppPreferences(this)
        when (intent?.action) {
            ACTION_STOP -> {
                stopInternal()
                return START_NOT_STICKY
            }

            ACTION_START -> {
                val endAt = intent.getLongExtra(EXTRA_END_AT, 0L)
                // A missing or non-positive extra stops the service instead of counting down.
                if (endAt <= 0L) {
                    stopInternal()
                    return START_NOT_STICKY
                }
                // startForeground is called before the countdown, as required after
                // startForegroundService.
                startForeground(FOREGROUND_NOTIFICATION_ID, buildNotification(endAt))
                startCountdown(endAt)
            }

            else -> {
                // A sticky restart delivers a null intent, so the end time is read back from
                // prefs.
                val endAt = prefs.timerEndAtMillis
                if (endAt <= 0L) {
                    stopInternal()
                    return START_NOT_STICKY
                }
                startForeground(FOREGROUND_NOTIFICATION_ID, buildNotification(endAt))
                startCountdown(endAt)
            }
        }
        // Sticky, so the system recreates the service after it is killed and the countdown resumes
        // from prefs.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        countdownJob?.cancel()
        super.onDestroy()
    }

    /**
     * Replaces any running countdown. It checks once per second and refreshes the notification
     * each time.
     */
    private fun startCountdown(endAtMillis: Long) {
        countdownJob?.cancel()
        countdownJob = scope.launch {
            while (isActive) {
                val remainingMs = endAtMillis - System.currentTimeMillis()
                // Example: with 90,500 ms left, the notification shows 01:30; once the time
                // reaches zero, onExpired runs and the loop ends.
                if (remainingMs <= 0L) {
                    onExpired()
                    break
                }
                updateNotification(remainingMs)
                delay(1_000L)
            }
        }
    }

    /**
     * Clears the stored end time, stores Disconnected and stops OpenVPN, then broadcasts, posts
     * the notice and stops the service.
     */
    private fun onExpired() {
        val prefs = AppPreferences(this)
        prefs.timerEndAtMillis = 0L
        prefs.connectionState = ConnectionState.Disconnected
        stopVpn()

        sendBroadcast(Intent(ACTION_TIMER_EXPIRED).setPackage(packageName))
        // timerMinutes is not cleared here, so the notice can name the session length.
        showTimeoutNotification(prefs.timerMinutes)
        stopInternal()
    }

    /**
     * STOP_FOREGROUND_REMOVE also removes the countdown notification.
     */
    private fun stopInternal() {
        countdownJob?.cancel()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Sends only the stop action to OpenVPNService; errors from startService are ignored.
     */
    private fun stopVpn() {
        val stopIntent = Intent(this, OpenVPNService::class.java)
            .putExtra("ACTION_KEY", "ACTION_STOP_KEY")
        runCatching { startService(stopIntent) }
    }

    /**
     * Channels exist only from Android O on. Low importance keeps the per-second updates silent.
     */
    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        val channel = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_LOW,
        )
        val manager = getSystemService(NotificationManager::class.java)
        manager.createNotificationChannel(channel)
    }

    /**
     * First notification, posted with startForeground; it shows "Disconnect in mm:ss".
     */
    private fun buildNotification(endAtMillis: Long): Notification {
        val remainingText = formatRemaining(endAtMillis - System.currentTimeMillis())
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Wander Joy VPN")
            .setContentText("Disconnect in $remainingText")
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentIntent(appPendingIntent())
            .setOngoing(true)
            .build()
    }

    /**
     * Posting with the foreground id replaces the existing notification instead of adding another
     * one.
     */
    private fun updateNotification(remainingMs: Long) {
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Wander Joy VPN")
            .setContentText("Disconnect in ${formatRemaining(remainingMs)}")
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentIntent(appPendingIntent())
            .setOngoing(true)
            .build()
        getSystemService(NotificationManager::class.java).notify(FOREGROUND_NOTIFICATION_ID, notification)
    }

    /**
     * Uses a separate id so the notice stays after the foreground notification is removed; tapping
     * it dismisses it.
     */
    private fun showTimeoutNotification(minutes: Int) {
        val message = timeoutMessage(minutes)
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Wander Joy VPN")
            .setContentText(message)
            .setSmallIcon(android.R.drawable.stat_sys_warning)
            .setContentIntent(appPendingIntent())
            .setAutoCancel(true)
            .build()
        getSystemService(NotificationManager::class.java).notify(TIMEOUT_NOTIFICATION_ID, notification)
    }

    /**
     * Opens MainActivity. FLAG_IMMUTABLE is required on newer Android versions.
     */
    private fun appPendingIntent(): PendingIntent {
        val launchIntent = Intent(this, MainActivity::class.java)
        return PendingIntent.getActivity(
            this,
            0,
            launchIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    /**
     * Uses 5 when minutes is not positive. The number is placed in front of the same fixed text
     * that the ViewModel uses.
     */
    private fun timeoutMessage(minutes: Int): String {
        val safeMinutes = if (minutes > 0) minutes else 5
        return "${safeMinutes}분이 종료되었습니다. 다시 연결하려면 버튼을 누르세요"
    }

    /**
     * 125,999 ms gives 125 s, shown as "02:05"; negative values show "00:00". Minutes are not
     * capped, so 3,600,000 ms gives "60:00".
     */
    private fun formatRemaining(remainingMs: Long): String {
        val totalSeconds = (remainingMs / 1000L).coerceAtLeast(0L)
        val minutes = totalSeconds / 60L
        val seconds = totalSeconds % 60L
        return "%02d:%02d".format(minutes, seconds)
    }

    companion object {
        const val ACTION_START = "com.galdatix.wanderjoy.action.START_TIMER"
        const val ACTION_STOP = "com.galdatix.wanderjoy.action.STOP_TIMER"
        const val ACTION_TIMER_EXPIRED = "com.galdatix.wanderjoy.action.TIMER_EXPIRED"
        const val EXTRA_END_AT = "extra_end_at"

        private const val CHANNEL_ID = "vpn_timer"
        private const val CHANNEL_NAME = "VPN Timer"
        private const val FOREGROUND_NOTIFICATION_ID = 1001
        private const val TIMEOUT_NOTIFICATION_ID = 1002

        /**
         * Uses startForegroundService, which onStartCommand answers with startForeground.
         */
        fun start(context: Context, endAtMillis: Long) {
            val intent = Intent(context, TimerService::class.java)
                .setAction(ACTION_START)
                .putExtra(EXTRA_END_AT, endAtMillis)
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Plain startService; the service handles ACTION_STOP by stopping itself.
         */
        fun stop(context: Context) {
            val intent = Intent(context, TimerService::class.java)
                .setAction(ACTION_STOP)
            context.startService(intent)
        }
    }
}
