/*
 * Runs the service in the foreground under one fixed notification id. start() creates a
 * low-importance channel where needed and posts the first notification, updateNotification
 * replaces that notification in place, and stop() leaves the foreground and removes it.
 */
package com.lanlevio.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.os.Build
import androidx.core.app.NotificationCompat

/**
 * The notification used when no custom class is given or it can't be made.
 */
class DefaultVpnServiceNotification(
    private val service: Service,
    private val manager: NotificationManager,
) : VpnServiceNotification {

    override fun start() {
        // Channels exist from Android 8.0 (API 26) on. Creating a channel whose id already exists
        // updates it, so start() can run again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW)
            )
        }
        service.startForeground(NOTIFICATION_ID, createNotification("VPN is on"))
    }

    override fun stop() {
        service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
    }

    override fun updateNotification(notification: Notification) {
        // Uses the same id as startForeground, so this replaces the foreground notification rather
        // than adding a second one.
        manager.notify(NOTIFICATION_ID, notification)
    }

    /**
     * Ongoing, so the user can't swipe it away; the title is the app's label.
     */
    override fun createNotification(text: String): Notification {
        return NotificationCompat.Builder(service, CHANNEL_ID)
            .setContentTitle(service.applicationInfo.loadLabel(service.packageManager))
            .setContentText(text)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setOngoing(true)
            .build()
    }

    companion object {
        const val CHANNEL_ID = "vpn_service"
        private const val CHANNEL_NAME = "VPN"
        private const val NOTIFICATION_ID = 2001
    }
}
