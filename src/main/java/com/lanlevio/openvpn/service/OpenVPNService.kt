/*
 * Starts the OpenVPN core for the configuration in a START intent, then reads the core's
 * management socket in an IO coroutine and turns each line into connection state, traffic counts
 * or work for a command processor. The field managementSocket marks which core is current: stopVpn
 * clears it, and any later line or end of stream from that socket is then ignored. Bound clients
 * other than the system's VPN binding get IVPNService, which registers listeners and reads the
 * state.
 */
package com.lanlevio.openvpn.service

import android.content.Intent
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.os.IBinder
import android.os.RemoteCallbackList
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import com.lanlevio.basevpn.IConnectionStateListener
import com.lanlevio.basevpn.IVPNService
import com.lanlevio.basevpn.intent.Action
import com.lanlevio.basevpn.intent.parseNotificationClass
import com.lanlevio.basevpn.lifecycle.VpnLifecycleService
import com.lanlevio.basevpn.logger.Logger
import com.lanlevio.basevpn.notification.notificationDelegate
import com.lanlevio.basevpn.state.ConnectionState
import com.lanlevio.openvpn.commandprocessors.FatalAllMessageProcessor
import com.lanlevio.openvpn.commandprocessors.InfoMessageProcessor
import com.lanlevio.openvpn.commandprocessors.LogMessageProcessor
import com.lanlevio.openvpn.commandprocessors.NeedokProcessorsHolder
import com.lanlevio.openvpn.commandprocessors.ProxyMessageProcessor
import com.lanlevio.openvpn.commandprocessors.needok.DnsDomainNeedokCommandProcessor
import com.lanlevio.openvpn.commandprocessors.needok.DnsServerNeedokCommandProcessor
import com.lanlevio.openvpn.commandprocessors.needok.RouteNeedokCommandProcessor
import com.lanlevio.openvpn.configuration.OpenVPNConfig
import com.lanlevio.openvpn.core.OpenVpnCore
import com.lanlevio.openvpn.utils.sendMessage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Runs the OpenVPN core for the config in its start intent and follows it over the management
 * socket. Everything but the socket reads happens on the main thread.
 */
class OpenVPNService : VpnLifecycleService() {

    private val notification by notificationDelegate()
    private val logger = Logger("OpenVPNService")
    /**
     * Listeners registered through the binder; setState and the BYTECOUNT branch reach them
     * through broadcast.
     */
    private val listeners = RemoteCallbackList<IConnectionStateListener>()

    /**
     * Written by this class and read by getState on the caller's thread, so it is volatile;
     * DISCONNECTED is also the gate that lets startVpn begin a new core.
     */
    @Volatile
    private var connectionState = ConnectionState.DISCONNECTED

    // The socket of the running core; null when none runs.
    @Volatile
    private var managementSocket: LocalSocket? = null

    /**
     * Binder for ordinary bind requests; its methods only touch the listener list and the volatile
     * state.
     */
    private val binder = object : IVPNService.Stub() {
        override fun registerCallback(listener: IConnectionStateListener) {
            listeners.register(listener)
        }

        override fun unregisterCallback(listener: IConnectionStateListener) {
            listeners.unregister(listener)
        }

        override fun getState(): ConnectionState = connectionState
    }

    // The system's own VpnService binding keeps its binder; every other bind gets IVPNService.
    override fun onBind(intent: Intent?): IBinder? = super.onBind(intent) ?: binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        val key = intent?.getStringExtra("ACTION_KEY")
        // The extra is compared with "ACTION_<name>_KEY" for each Action, so "ACTION_STOP_KEY"
        // picks STOP; a missing intent, a missing extra or an unknown key gives null, and nothing
        // happens.
        when (Action.entries.firstOrNull { "ACTION_${it.name}_KEY" == key }) {
            // The key is non-null only when the intent is, so the assertion holds here.
            Action.START -> startVpn(intent!!)
            Action.STOP -> stopVpn()
            Action.MEASURE, null -> Unit
        }
        // Not sticky: after killing the process, the system recreates the service only if start
        // intents are still pending.
        return START_NOT_STICKY
    }

    /**
     * Order matters: the server socket exists before OpenVpnCore.start, so the core's connection
     * finds a listener, and the state is CONNECTING before the coroutine checks it, so a stopVpn
     * in between shows as DISCONNECTED.
     */
    private fun startVpn(intent: Intent) {
        // A start while a core runs is ignored.
        if (connectionState != ConnectionState.DISCONNECTED) return
        notification.initNotification(intent.parseNotificationClass()) {
            logger.d("Default notification used: $it")
        }
        notification.start()
        setState(ConnectionState.CONNECTING)
        val config = IntentCompat.getParcelableExtra(intent, "CONFIGURATION_KEY", OpenVPNConfig::class.java)
        // The core connects to this socket in the abstract namespace, named per app.
        val socketName = "$packageName.openvpn.management"
        val server = LocalServerSocket(socketName)
        // The config's ready text is used when present; otherwise buildConfig() produces one.
        OpenVpnCore.start(config?.configuration ?: config?.buildConfig().orEmpty(), socketName)
        lifecycleScope.launch(Dispatchers.IO) {
            // Blocks this IO coroutine until the core connects; only that one connection is taken
            // before the server socket is closed.
            val socket = server.accept()
            server.close()
            withContext(Dispatchers.Main) {
                // Stopped while the core was starting: it is told to end at once.
                if (connectionState == ConnectionState.DISCONNECTED) {
                    // managementSocket stays null in this branch, so every line read below is
                    // dropped and the end-of-stream check does not call stopVpn a second time.
                    runCatching { socket.sendMessage(SIGTERM) }
                } else {
                    managementSocket = socket
                }
            }
            // A failed read ends the loop just as a closed stream does; either way the socket is
            // closed next.
            runCatching { manage(socket) }
            socket.close()
            // The core ended on its own.
            withContext(Dispatchers.Main) { if (managementSocket === socket) stopVpn() }
        }
    }

    /**
     * Repeated calls send no second SIGTERM, because the socket is cleared, and they change
     * neither the state nor the notification again; stopSelf runs on every call.
     */
    private fun stopVpn() {
        managementSocket?.let { socket -> runCatching { socket.sendMessage(SIGTERM) } }
        managementSocket = null
        if (connectionState != ConnectionState.DISCONNECTED) {
            setState(ConnectionState.DISCONNECTED)
            notification.stop()
        }
        stopSelf()
    }

    /**
     * Reads the core's management lines until it closes the socket; each line is handled on the
     * main thread while this core is still the running one.
     */
    private fun manage(socket: LocalSocket) {
        // Plain commands, keyed by each processor's command string; FatalAllMessageProcessor is
        // given stopVpn to call.
        val processors = listOf(
            FatalAllMessageProcessor(::stopVpn),
            InfoMessageProcessor(),
            LogMessageProcessor(),
            ProxyMessageProcessor(socket),
        ).associateBy { it.command }
        // NEED-OK requests are keyed by the quoted word in the request, for example ROUTE.
        val needok = object : NeedokProcessorsHolder {
            override val commandProcessors = listOf(
                RouteNeedokCommandProcessor(socket),
                DnsServerNeedokCommandProcessor(socket),
                DnsDomainNeedokCommandProcessor(socket),
            ).associateBy { it.command }
        }
        // The last cumulative counts seen; each BYTECOUNT line reports its difference from the
        // previous line.
        var totalTx = 0L
        var totalRx = 0L
        socket.inputStream.bufferedReader().forEachLine { line ->
            // ">STATE:1700000000,CONNECTED,SUCCESS,..." gives command STATE and the rest as argument.
            val command = line.removePrefix(">").substringBefore(':')
            // A line with no colon yields the whole line as argument and, without its '>', as
            // command, so it reaches a processor only if that text is a command key.
            val argument = line.substringAfter(':')
            lifecycleScope.launch {
                // Drops lines from a core that stopVpn has already let go, or that was stopped
                // before it connected.
                if (managementSocket !== socket) return@launch
                // A STATE argument with fewer than two fields, a non-numeric count or a processor
                // error is only logged, and later lines still run.
                runCatching {
                    when (command) {
                        "STATE" -> setState(
                            when (argument.split(',')[1]) {
                                "CONNECTED" -> ConnectionState.CONNECTED
                                "EXITING" -> ConnectionState.DISCONNECTING
                                else -> ConnectionState.CONNECTING
                            }
                        )
                        // ">BYTECOUNT:in,out": in is received, out is sent.
                        "BYTECOUNT" -> {
                            // Example: ">BYTECOUNT:1000,400" after totals of 0 sends tx 400 and rx
                            // 1000 with deltas 400 and 1000; a following ">BYTECOUNT:1500,600"
                            // sends deltas 200 and 500.
                            val (rx, tx) = argument.split(',').map { it.toLong() }
                            broadcast { it.trafficUpdate(tx, rx, tx - totalTx, rx - totalRx) }
                            totalTx = tx
                            totalRx = rx
                        }
                        // ">NEED-OK:Need 'ROUTE' confirmation MSG:..."
                        "NEED-OK" -> needok.commandProcessors[argument.substringAfter('\'').substringBefore('\'')]
                            ?.process(argument.substringAfter("MSG:"))
                        else -> processors[command]?.process(argument)
                    }
                }.onFailure { logger.d("Management line failed: $line ($it)") }
            }
        }
    }

    private fun setState(state: ConnectionState) {
        // Stored before the broadcast, so a listener that calls getState from stateChanged sees
        // the new value.
        connectionState = state
        broadcast { it.stateChanged(state) }
    }

    private fun broadcast(call: (IConnectionStateListener) -> Unit) {
        // beginBroadcast returns the listener count; each call is wrapped so that one failing
        // listener does not stop the rest, and finishBroadcast must follow before the next
        // beginBroadcast.
        repeat(listeners.beginBroadcast()) { runCatching { call(listeners.getBroadcastItem(it)) } }
        listeners.finishBroadcast()
    }

    private companion object {
        /**
         * Management commands end with a newline, one command per line.
         */
        const val SIGTERM = "signal SIGTERM\n"
    }
}
