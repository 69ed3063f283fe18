package com.galdatix.wanderjoy

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.TrafficStats
import android.os.IBinder
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanlevio.basevpn.IConnectionStateListener
import com.lanlevio.basevpn.IVPNService
import com.lanlevio.openvpn.service.OpenVPNService
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        private const val OPENVPN_BIND_RETRY_DELAY_MS = 2_500L
        private const val OPENVPN_BIND_RETRY_MAX = 12
        private const val MAX_DEBUG_LOG_LINES = 300
    }

    private val prefs = AppPreferences(application)

    private val _uiState = MutableStateFlow(
        VpnUiState(
            accessToken = prefs.accessToken,
            baseUrl = prefs.baseUrl.ifBlank { application.getString(R.string.api_base_url) },
            defaultBaseUrl = application.getString(R.string.api_base_url),
            hasValidToken = prefs.hasValidToken(),
            connectionState = prefs.connectionState,
            statusMessage = "Ready",
            totalPoints = null,
            latestConnectionLabel = null,
            uploadSpeedLabel = "0 KB/s",
            downloadSpeedLabel = "0 KB/s",
            trafficUsageTodayBytes = prefs.trafficUsageTodayBytes,
            trafficUsageDate = prefs.trafficUsageDate,
            isUsageLimitReached = prefs.isUsageLimitReached,
            debugLogLines = emptyList(),
            showTokenReminderDialog = !prefs.hasValidToken() && !prefs.hasSeenTokenReminder
        )
    )

    private var trafficMonitorJob: Job? = null
    private var vpnServiceConnection: ServiceConnection? = null
    private var vpnService: IVPNService? = null
    private var connectWatchdogJob: Job? = null
    private var connectionVerificationJob: Job? = null
    private var requireManualReconnectAfterTimeout = false
    private var lastProtocolStateAtMillis: Long = 0L
    private var awaitingConnectionVerification = false
    private var bindRetryJob: Job? = null

    private val vpnStateListener = object : IConnectionStateListener.Stub() {
        override fun onStateChanged(state: com.lanlevio.basevpn.state.ConnectionState?) {
            // Binder callbacks arrive on a binder thread, so state handling is moved to the main
            // thread where the other job and flag fields are touched.
            viewModelScope.launch(Dispatchers.Main.immediate) {
                handleProtocolState(state)
            }
        }
    }

    private fun bindOpenVpnService(context: Context) {
        // Both fields must be set to skip; a connection object without a service (bind pending or
        // lost) still allows a fresh bind.
        if (vpnServiceConnection != null && vpnService != null) return

        val appContext = context.applicationContext
        vpnServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder) {
                bindRetryJob?.cancel()
                bindRetryJob = null
                vpnService = IVPNService.Stub.asInterface(service)
                appendLog("I", "OpenVPN service bound")
                runCatching {
                    vpnService?.registerCallback(vpnStateListener)
                    appendLog("I", "OpenVPN callback registered")
                }.onFailure {
                    appendLog("E", "OpenVPN callback register failed: ${it.message}")
                }
                appendLog("I", "OpenVPN startVPN() skipped (intent-driven start)")
                runCatching {
                    vpnService?.state
                }.onSuccess { state ->
                    appendLog("I", "OpenVPN service state: ${state?.name ?: "UNKNOWN"}")
                }.onFailure {
                    appendLog("E", "OpenVPN service state error: ${it.message}")
                }
            }

            // Losing the binder records a disconnect reason, so the next Disconnected or Error
            // state logs why the session ended.
            override fun onServiceDisconnected(name: ComponentName?) {
                vpnService = null
                vpnServiceConnection = null
                markDisconnectReason("service_disconnected", "binder lost")
                appendLog("E", "OpenVPN service disconnected")
                appendLogLines("E", Throwable("OpenVPN service disconnected").stackTraceToString())
            }

            override fun onNullBinding(name: ComponentName?) {
                vpnService = null
                vpnServiceConnection = null
                appendLog("E", "OpenVPN service null binding")
            }

            override fun onBindingDied(name: ComponentName?) {
                vpnService = null
                vpnServiceConnection = null
                appendLog("E", "OpenVPN service binding died")
            }
        }

        // A bind exception also counts as a failed bind below.
        val bound = runCatching {
            appContext.bindService(
                Intent(appContext, OpenVPNService::class.java),
                vpnServiceConnection as ServiceConnection,
                Context.BIND_AUTO_CREATE
            )
        }.onFailure { error ->
            vpnServiceConnection = null
            markDisconnectReason("service_bind_exception", error.message)
            appendLog("E", "OpenVPN service bind exception: ${error.message}")
            appendLogLines("E", error.stackTraceToString())
        }.getOrDefault(false)
        if (!bound) {
            vpnServiceConnection = null
            markDisconnectReason("service_bind_failed", null)
            appendLog("E", "OpenVPN service bind failed")
        }
    }

    private fun unbindOpenVpnService(context: Context) {
        val connection = vpnServiceConnection ?: return
        // Unregistering and unbinding each fail on their own, so a dead binder does not stop the
        // unbind or the clearing of the fields.
        runCatching {
            vpnService?.unregisterCallback(vpnStateListener)
        }
        runCatching {
            context.applicationContext.unbindService(connection)
        }
        vpnService = null
        vpnServiceConnection = null
    }

    private fun scheduleOpenVpnBindRetry(context: Context) {
        bindRetryJob?.cancel()
        bindRetryJob = viewModelScope.launch {
            delay(OPENVPN_BIND_RETRY_DELAY_MS)
            var attempt = 0
            // The loop also stops as soon as a bind succeeds; bindOpenVpnService returns early
            // when already bound, so each attempt only rebinds after a lost or failed connection.
            // With 12 attempts at 2.5 s spacing plus the initial delay, retries give up after
            // about 30 s.
            while (attempt < OPENVPN_BIND_RETRY_MAX && vpnService == null) {
                appendLog("I", "OpenVPN bind retry ${attempt + 1}/$OPENVPN_BIND_RETRY_MAX")
                bindOpenVpnService(context)
                if (vpnService != null) return@launch
                attempt += 1
                if (attempt < OPENVPN_BIND_RETRY_MAX) {
                    delay(OPENVPN_BIND_RETRY_DELAY_MS)
                }
            }
            if (vpnService == null) {
                appendLog("E", "OpenVPN bind retry exhausted")
            }
        }
    }

    private fun handleProtocolState(state: com.lanlevio.basevpn.state.ConnectionState?) {
        // Any protocol state, even an ignored one, counts as activity, so the connect watchdog is
        // cancelled before the timeout lock is checked.
        lastProtocolStateAtMillis = System.currentTimeMillis()
        connectWatchdogJob?.cancel()
        // After a connect timeout, automatic reconnects are stopped until the user reconnects.
        if (requireManualReconnectAfterTimeout &&
            (state == com.lanlevio.basevpn.state.ConnectionState.CONNECTED || state == com.lanlevio.basevpn.state.ConnectionState.CONNECTING)
        ) {
            appendLog("I", "Timeout lock active: ignoring auto reconnect state=${state?.name ?: "UNKNOWN"}")
            // Stopping is best-effort; the UI is forced to Disconnected even if stopping the
            // session throws.
            runCatching {
                stopVpnSession(getApplication<Application>())
            }
            _uiState.update {
                it.copy(
                    connectionState = ConnectionState.Disconnected,
                    statusMessage = "Timed out. Tap Connect to reconnect.",
                    isConnecting = false,
                    showTokenReminderDialog = false
                )
            }
            return
        }
        if (state == com.lanlevio.basevpn.state.ConnectionState.CONNECTED) {
            // A CONNECTED report is trusted directly only when the stored state already says
            // Connected and no check is running; otherwise it stays Connecting until connectivity
            // verification finishes.
            if (prefs.connectionState == ConnectionState.Connected &&
                !awaitingConnectionVerification
            ) {
                appendLog("I", "OpenVPN state: CONNECTED")
                applyConnectionState(ConnectionState.Connected, "Connected", false)
                return
            }
            appendLog("I", "OpenVPN state: CONNECTED (pending verification)")
            // Repeated CONNECTED callbacks during verification must not start a second
            // verification job.
            if (!awaitingConnectionVerification) {
                awaitingConnectionVerification = true
                startConnectivityVerification()
            }
            applyConnectionState(ConnectionState.Connecting, "Verifying connection...", false)
            return
        }
        // Any non-CONNECTED state abandons a pending verification, so a late verification result
        // cannot mark a dropped tunnel as connected.
        if (awaitingConnectionVerification) {
            awaitingConnectionVerification = false
            connectionVerificationJob?.cancel()
            connectionVerificationJob = null
        }
        val mapped = mapProtocolState(state)
        val statusMessage = statusMessageForProtocolState(state)
        // A recorded disconnect reason is consumed only on Disconnected or Error, so it is kept
        // for the first terminal state instead of being used up by Connecting.
        val disconnectReason = if (mapped == ConnectionState.Disconnected || mapped == ConnectionState.Error) {
            consumeDisconnectReason()
        } else {
            null
        }
        if (disconnectReason != null) {
            appendLog("E", "OpenVPN state: ${state?.name ?: "UNKNOWN"} ($disconnectReason)")
        } else {
            appendLog("I", "OpenVPN state: ${state?.name ?: "UNKNOWN"}")
        }
        applyConnectionState(mapped, statusMessage, false)
    }

    private fun mapProtocolState(
        state: com.lanlevio.basevpn.state.ConnectionState?
    ): ConnectionState = when (state) {
        com.lanlevio.basevpn.state.ConnectionState.CONNECTED -> ConnectionState.Connected
        com.lanlevio.basevpn.state.ConnectionState.CONNECTING -> ConnectionState.Connecting
        // DISCONNECTING is shown as Disconnected at once, while its status text still reads
        // "Disconnecting...".
        com.lanlevio.basevpn.state.ConnectionState.DISCONNECTING -> ConnectionState.Disconnected
        com.lanlevio.basevpn.state.ConnectionState.NEED_PERMISSION -> ConnectionState.Error
        com.lanlevio.basevpn.state.ConnectionState.DISCONNECTED,
        com.lanlevio.basevpn.state.ConnectionState.READY,
        com.lanlevio.basevpn.state.ConnectionState.UNKNOWN,
        null -> ConnectionState.Disconnected
    }

    private fun statusMessageForProtocolState(
        state: com.lanlevio.basevpn.state.ConnectionState?
    ): String = when (state) {
        com.lanlevio.basevpn.state.ConnectionState.CONNECTED -> "Connected"
        com.lanlevio.basevpn.state.ConnectionState.CONNECTING -> "Connecting..."
        com.lanlevio.basevpn.state.ConnectionState.DISCONNECTING -> "Disconnecting..."
        com.lanlevio.basevpn.state.ConnectionState.NEED_PERMISSION -> "VPN permission required"
        com.lanlevio.basevpn.state.ConnectionState.READY -> "Ready"
        com.lanlevio.basevpn.state.ConnectionState.DISCONNECTED -> "Disconnected"
        // UNKNOWN and null give an empty status message rather than a label.
        com.lanlevio.basevpn.state.ConnectionState.UNKNOWN,
        null -> ""
    }

    private fun startTrafficMonitor() {
        if (trafficMonitorJob != null) return
        trafficMonitorJob = viewModelScope.launch(Dispatchers.Default) {
            // TrafficStats returns a negative value when counters are unsupported; the baseline
            // then becomes 0.
            var previousTx = TrafficStats.getTotalTxBytes()
            var previousRx = TrafficStats.getTotalRxBytes()
            if (previousTx < 0L || previousRx < 0L) {
                updateTrafficRates(0L, 0L)
                previousTx = 0L
                previousRx = 0L
            }

            while (true) {
                // Each delta covers about one second, so it is used directly as bytes per second.
                delay(1_000L)
                val currentTx = TrafficStats.getTotalTxBytes()
                val currentRx = TrafficStats.getTotalRxBytes()
                // When either counter is negative the previous baseline is kept, so the next valid
                // sample is measured against it.
                if (currentTx >= 0L && currentRx >= 0L) {
                    // Deltas are clamped at 0 because counters can drop, for example after a
                    // reset, which would otherwise show a negative speed.
                    val deltaTx = (currentTx - previousTx).coerceAtLeast(0L)
                    val deltaRx = (currentRx - previousRx).coerceAtLeast(0L)
                    updateTrafficRates(deltaTx, deltaRx)

                    previousTx = currentTx
                    previousRx = currentRx
                } else {
                    updateTrafficRates(0L, 0L)
                }
            }
        }
    }

    private fun stopTrafficMonitor(resetRates: Boolean) {
        trafficMonitorJob?.cancel()
        trafficMonitorJob = null
        if (resetRates) {
            updateTrafficRates(0L, 0L)
        }
    }

    private fun updateTrafficRates(uploadBytesPerSecond: Long, downloadBytesPerSecond: Long) {
        _uiState.update {
            it.copy(
                uploadSpeedLabel = formatSpeed(uploadBytesPerSecond),
                downloadSpeedLabel = formatSpeed(downloadBytesPerSecond)
            )
        }
    }

    private fun formatSpeed(bytesPerSecond: Long): String {
        // For example 1536 B/s shows as "1.5 KB/s", and 2,097,152 B/s shows as "2.0 MB/s".
        // String.format uses the default locale, so the decimal separator can differ.
        val kiloBytes = bytesPerSecond.coerceAtLeast(0L) / 1024.0
        return if (kiloBytes < 1024.0) {
            String.format("%.1f KB/s", kiloBytes)
        } else {
            String.format("%.1f MB/s", kiloBytes / 1024.0)
        }
    }

    fun appendLog(level: String, message: String) {
        // Locale.US keeps the timestamp digits ASCII whatever the device locale is.
        val line = "${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())} | $level | $message"
        _uiState.update {
            // Only the newest 300 lines are kept; older ones are dropped on each append.
            it.copy(debugLogLines = (it.debugLogLines + line).takeLast(MAX_DEBUG_LOG_LINES))
        }
    }

    private fun appendLogLines(level: String, message: String) {
        // Windows line endings are normalised first so no line keeps a trailing carriage return.
        val lines = message.replace("\r\n", "\n").split("\n")
        // split always returns at least one element, so an empty message is logged as one empty
        // line.
        if (lines.isEmpty()) {
            appendLog(level, message)
            return
        }
        lines.forEach { appendLog(level, it) }
    }

    private fun maskToken(token: String): String =
        if (token.isBlank()) "***" else "***${token.takeLast(4)}"
}
