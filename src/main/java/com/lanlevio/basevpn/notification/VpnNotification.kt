/*
 * Contract for the service notification: it is set up from a class name, then started, stopped and
 * cleared.
 */
package com.lanlevio.basevpn.notification

interface VpnNotification {

    fun initNotification(vpnNotificationClass: String?, onFailure: (Throwable) -> Unit)

    fun start()

    fun stop()

    fun clear()
}
