/*
 * Forwards each service callback to a ServiceLifecycleDispatcher before calling super, so
 * lifecycle observers see create, start and destroy events as the VpnService goes through them.
 */
package com.lanlevio.basevpn.lifecycle

import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ServiceLifecycleDispatcher

/**
 * A VpnService that is a LifecycleOwner, the way androidx's LifecycleService is for Service.
 */
open class VpnLifecycleService : VpnService(), LifecycleOwner {
    private val dispatcher = ServiceLifecycleDispatcher(this)

    override val lifecycle: Lifecycle
        get() = dispatcher.lifecycle

    override fun onCreate() {
        dispatcher.onServicePreSuperOnCreate()
        super.onCreate()
    }

    /**
     * Binding also counts as a start for the lifecycle, so a service that is only bound still
     * reaches STARTED.
     */
    override fun onBind(intent: Intent?): IBinder? {
        dispatcher.onServicePreSuperOnBind()
        return super.onBind(intent)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        dispatcher.onServicePreSuperOnStart()
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Observers get stop and then destroy.
     */
    override fun onDestroy() {
        dispatcher.onServicePreSuperOnDestroy()
        super.onDestroy()
    }
}
