/*
 * Supplies a VpnNotification as a delegated property of a VpnLifecycleService, building it on
 * first read and caching it in the delegate. Every read also registers a lifecycle observer. When
 * the service's lifecycle is destroyed, the observer clears and drops the cached notification, so
 * a later read builds a new one.
 */
package com.lanlevio.basevpn.notification

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.lanlevio.basevpn.lifecycle.VpnLifecycleService
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

class VpnNotificationDelegate
    : ReadOnlyProperty<VpnLifecycleService, VpnNotification> {

    private var vpnNotification: VpnNotification? = null

    private val observer = object : DefaultLifecycleObserver {
        override fun onDestroy(owner: LifecycleOwner) {
            super.onDestroy(owner)
            vpnNotification?.clear()
            vpnNotification = null
        }
    }

    override fun getValue(
        thisRef: VpnLifecycleService,
        property: KProperty<*>
    ): VpnNotification {
        // Removing before adding keeps the observer registered only once, even though every
        // property read repeats this step.
        thisRef.lifecycle.removeObserver(observer)
        thisRef.lifecycle.addObserver(observer)

        val notification = vpnNotification ?: VpnNotificationImpl(
            service = thisRef,
            onClear = { thisRef.lifecycle.removeObserver(observer) }
        )
        vpnNotification = notification
        return notification
    }
}

fun notificationDelegate(): VpnNotificationDelegate {
    return VpnNotificationDelegate()
}
