/*
 * Builds the service's notification helper by reflection from a class name and falls back to a
 * default helper if that fails. Start and stop calls are forwarded to whichever helper is set. A
 * custom helper also gets a coroutine that rebuilds and posts its notification every minute while
 * the service is started. clear drops the helper and runs the owner's callback.
 */
package com.lanlevio.basevpn.notification

import android.app.NotificationManager
import android.app.Service
import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.lanlevio.basevpn.lifecycle.VpnLifecycleService
import com.lanlevio.notification.DefaultVpnServiceNotification
import com.lanlevio.notification.VpnServiceNotification
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class VpnNotificationImpl(
    private val service: VpnLifecycleService,
    private val onClear: () -> Unit,
) : VpnNotification {

    private var notificationHelper: VpnServiceNotification? = null

    override fun initNotification(
        vpnNotificationClass: String?,
        onFailure: (Throwable) -> Unit,
    ) {
        val manager = service.applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notification = runCatching {
            // The class needs a public (Service, NotificationManager) constructor. An unknown or
            // null name, a missing constructor, or an instance that is not a
            // VpnServiceNotification all end in onFailure.
            val constructor = Class.forName(vpnNotificationClass).getConstructor(
                Service::class.java,
                NotificationManager::class.java
            )
            constructor.newInstance(
                service,
                manager,
            ) as VpnServiceNotification
        }.onFailure(onFailure)

        // Fall back to the default notification when the custom class cannot be created
        notificationHelper = DefaultVpnServiceNotification(service, manager).takeIf { notification.isFailure }
            ?: notification.getOrThrow()
        // Only a custom helper that loaded successfully gets the periodic updater; the default
        // helper does not.
        notification.onSuccess(::runCustomNotificationUpdater)
    }

    override fun start() {
        notificationHelper?.start()
    }

    /**
     * Evaluates to Unit when no helper is set, so calling stop before initNotification does
     * nothing.
     */
    override fun stop() = notificationHelper?.stop() ?: Unit

    override fun clear() {
        notificationHelper = null
        onClear()
    }

    private fun runCustomNotificationUpdater(notificationHelper: VpnServiceNotification) {
        service.lifecycleScope.launch(Dispatchers.IO) {
            // repeatOnLifecycle cancels the loop when the service drops below STARTED and
            // relaunches it when the service is started again.
            service.repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (isActive) {
                    notificationHelper.updateNotification(
                        notificationHelper.createNotification("")
                    )

                    delay(1.minutes)
                }
            }
        }
    }
}
