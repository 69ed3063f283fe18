package com.lanlevio.notification

import android.app.Notification

/**
 * The VPN service's foreground notification. A custom one is a class with a public
 * (Service, NotificationManager) constructor.
 */
interface VpnServiceNotification {
    /**
     * start puts the service in the foreground; stop takes it out.
     */
    fun start()

    fun stop()

    fun updateNotification(notification: Notification)

    fun createNotification(text: String): Notification
}
