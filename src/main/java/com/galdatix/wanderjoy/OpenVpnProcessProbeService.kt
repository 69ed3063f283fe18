/*
 * Bindless service that reports its own lifecycle events and uncaught exceptions as
 * package-limited broadcasts, each carrying a stack trace. When the app's task is removed, it also
 * sends the stop action to OpenVPNService before reporting.
 */
package com.galdatix.wanderjoy

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.lanlevio.openvpn.service.OpenVPNService

class OpenVpnProcessProbeService : Service() {
    override fun onCreate() {
        super.onCreate()
        // The crash bridge is installed before the first event is sent, so failures from then on
        // are reported.
        installCrashBridge()
        sendEvent("onCreate")
    }

    /**
     * Stops the VPN first, then reports the event.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        stopVpn()
        sendEvent("onTaskRemoved")
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        sendEvent("onDestroy")
        super.onDestroy()
    }

    /**
     * Started only; a bind request gets no binder.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    private fun stopVpn() {
        val stopIntent = Intent(this, OpenVPNService::class.java)
            .putExtra("ACTION_KEY", "ACTION_STOP_KEY")
        runCatching { startService(stopIntent) }
    }

    private fun sendEvent(event: String) {
        // The Throwable is created only to capture where the event was sent from.
        val stacktrace = Throwable("OpenVPN process event: $event").stackTraceToString()
        // setPackage limits delivery to receivers in this app.
        sendBroadcast(
            Intent(ACTION_OPENVPN_EVENT)
                .setPackage(packageName)
                .putExtra(EXTRA_EVENT, event)
                .putExtra(EXTRA_STACKTRACE, stacktrace),
        )
    }

    private fun sendCrashEvent(threadName: String, throwable: Throwable) {
        sendBroadcast(
            Intent(ACTION_OPENVPN_EVENT)
                .setPackage(packageName)
                .putExtra(EXTRA_EVENT, "uncaught")
                .putExtra(
                    EXTRA_STACKTRACE,
                    buildString {
                        appendLine("OpenVPN process uncaught exception")
                        appendLine("thread=$threadName")
                        appendLine("message=${throwable.message}")
                        appendLine(throwable.stackTraceToString())
                    },
                ),
        )
    }

    // Reports uncaught exceptions of this process, then hands them on to the previous handler.
    private fun installCrashBridge() {
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching { sendCrashEvent(thread.name, throwable) }
            previousHandler?.uncaughtException(thread, throwable)
        }
    }

    companion object {
        const val ACTION_OPENVPN_EVENT = "com.galdatix.wanderjoy.action.OPENVPN_EVENT"
        const val EXTRA_EVENT = "extra_event"
        const val EXTRA_STACKTRACE = "extra_stacktrace"
    }
}
