/*
 * Runs OpenVPNService under Robolectric the way the app does. It binds through IVPNService and
 * registers a listener that records every connection state and traffic update. It then starts the
 * service with an intent carrying an OpenVPNConfig and a notification class name, and stops it
 * with a second intent. Work off the test thread is awaited by awaitUntil, which keeps idling the
 * main looper. Results come from the listener's lists, from the logs under the OpenVpnCore and
 * VpnStatus tags, and from the service's shadow (its foreground notification and stopSelf).
 */
package com.lanlevio.openvpn.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Looper
import com.lanlevio.basevpn.IConnectionStateListener
import com.lanlevio.basevpn.IVPNService
import com.lanlevio.basevpn.state.ConnectionState
import com.lanlevio.notification.DefaultVpnServiceNotification
import com.lanlevio.notification.VpnServiceNotification
import com.lanlevio.openvpn.commandprocessors.LogMessageProcessor
import com.lanlevio.openvpn.configuration.OpenVPNConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class OpenVPNServiceTest {
    private val states = mutableListOf<ConnectionState>()
    /**
     * Each entry is [totalTx, totalRx, diffTx, diffRx] in the order trafficUpdate receives them.
     */
    private val traffic = mutableListOf<List<Long>>()
    private val listener = object : IConnectionStateListener.Stub() {
        override fun stateChanged(state: ConnectionState) {
            states += state
        }

        override fun trafficUpdate(totalTx: Long, totalRx: Long, diffTx: Long, diffRx: Long) {
            traffic += listOf(totalTx, totalRx, diffTx, diffRx)
        }
    }

    /**
     * The service reads its action from the ACTION_KEY extra, and binding passes an empty action.
     */
    private fun intent(action: String) = Intent(RuntimeEnvironment.getApplication(), OpenVPNService::class.java)
        .putExtra("ACTION_KEY", action)

    /** Creates the service, binds it as the app does and registers the listener. */
    private fun bound() = Robolectric.buildService(OpenVPNService::class.java).create().also {
        // In the same process asInterface returns the service's own binder object, so the listener
        // is called directly rather than through IPC.
        IVPNService.Stub.asInterface(it.get().onBind(intent("")))!!.registerCallback(listener)
    }

    /**
     * Uses start id 1, and the later stop intents use 2, as a second start command would.
     */
    private fun start(config: OpenVPNConfig, notificationClass: String) = bound().apply {
        withIntent(
            intent("ACTION_START_KEY").putExtra("CONFIGURATION_KEY", config)
                .putExtra("NOTIFICATION_CLASS_KEY", notificationClass)
        ).startCommand(0, 1)
    }

    /**
     * Polls for up to 10 seconds. Each round idles the main looper so posted callbacks run, then
     * sleeps so other threads can progress. On timeout it throws an IllegalStateException listing
     * the states seen so far.
     */
    private fun awaitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out; states $states" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun coreReceived() = ShadowLog.getLogsForTag("OpenVpnCore").map { it.msg }

    @Test
    fun startConnectsAndStopDisconnects() {
        val controller = start(OpenVPNConfig(host = "vpn.example", port = 1194, type = "udp"), "com.galdatix.wanderjoy.MainActivity")
        val service = controller.get()
        // Two traffic updates mean both byte counts were handled, so the state and log checks
        // below have their data.
        awaitUntil { traffic.size >= 2 }
        assertEquals(listOf(ConnectionState.CONNECTING, ConnectionState.CONNECTED), states)
        // A second bind reaches the same service, whose state getter must agree with the last
        // callback.
        assertEquals(ConnectionState.CONNECTED, IVPNService.Stub.asInterface(service.onBind(intent(""))).state)
        // BYTECOUNT in,out = 2048,1024 then 4096,2048: totals and the difference to the last count.
        assertEquals(listOf(listOf(1024L, 2048L, 1024L, 2048L), listOf(2048L, 4096L, 1024L, 2048L)), traffic.take(2))
        // These are the exact messages, in order, that the core logged receiving during connect.
        assertEquals(
            listOf("received: proxy NONE", "received: needok ROUTE ok", "received: needok DNSSERVER ok", "received: needok DNSDOMAIN ok"),
            coreReceived(),
        )
        // LOG keeps the commas of its message.
        assertEquals(listOf("Data Channel: cipher 'AES-256-GCM', peer-id: 0"), ShadowLog.getLogsForTag("VpnStatus").map { it.msg })
        // MainActivity is no VpnServiceNotification: the default notification is shown.
        assertEquals(DefaultVpnServiceNotification.CHANNEL_ID, shadowOf(service).lastForegroundNotification.channelId)

        controller.withIntent(intent("ACTION_STOP_KEY")).startCommand(0, 2)
        // The stop counts as done once the core has logged receiving SIGTERM.
        awaitUntil { "received: signal SIGTERM" in coreReceived() }
        assertEquals(ConnectionState.DISCONNECTED, states.last())
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun fatalOrStopWithNothingRunningEndsTheService() {
        // Starts with raw configuration text instead of host and port, and with an empty
        // notification class name.
        val service = start(OpenVPNConfig(configuration = "client\ndev tun\n"), "").get()
        // No stop intent is sent here, so the service has to end itself after the connection
        // attempt ends.
        awaitUntil { shadowOf(service).isStoppedBySelf }
        assertEquals(listOf(ConnectionState.CONNECTING, ConnectionState.DISCONNECTED), states)
        assertTrue(shadowOf(service).isForegroundStopped)

        // Cleared so that the second check sees only states from the new service.
        states.clear()
        // A second, newly bound service registers the same listener and gets a stop with no start
        // before it.
        val idle = bound().withIntent(intent("ACTION_STOP_KEY")).startCommand(0, 1).get()
        assertTrue(shadowOf(idle).isStoppedBySelf)
        // Nothing was running, so the stop must report no state change.
        assertEquals(emptyList<ConnectionState>(), states)
    }

    @Test
    fun customNotificationIsUpdated() {
        val controller = start(OpenVPNConfig(host = "vpn.example", port = 1194, type = "udp"), CountingNotification::class.java.name)
        // Only the custom class counts updates; its updater runs while the service is started.
        awaitUntil { CountingNotification.updates > 0 }
        controller.withIntent(intent("ACTION_STOP_KEY")).startCommand(0, 2)
    }

    @Test
    fun logLineWithoutMessageFails() {
        // The line has two comma-separated fields and no message field, so reading the message
        // throws.
        assertThrows(IndexOutOfBoundsException::class.java) { LogMessageProcessor().process("1700000000,I") }
    }

    /**
     * Its constructor takes the service and a NotificationManager. Every member except
     * updateNotification delegates to DefaultVpnServiceNotification, and updateNotification only
     * counts instead of posting anything.
     */
    class CountingNotification(service: Service, manager: NotificationManager) : VpnServiceNotification {
        private val default = DefaultVpnServiceNotification(service, manager)

        override fun start() = default.start()

        override fun stop() = default.stop()

        override fun updateNotification(notification: Notification) {
            updates++
        }

        override fun createNotification(text: String) = default.createNotification(text)

        companion object {
            // Kept in the companion so the test can read it without the instance the service
            // creates, and @Volatile so the polling thread sees increments made on another thread.
            @Volatile
            var updates = 0
        }
    }
}
