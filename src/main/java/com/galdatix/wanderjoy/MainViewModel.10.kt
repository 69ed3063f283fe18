package com.galdatix.wanderjoy

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val apiClient = ApiClient()
    private val prefs = AppPreferences(application)
    private val mutableUiState = MutableStateFlow(VpnUiState())

    private var lastProtocolStateAtMillis: Long = 0L
    private var lastDisconnectReason: String? = null
    private var lastDisconnectMessage: String? = null
    private val connectWatchdogTimeoutMs = 20_000L
    private var connectWatchdogJob: Job? = null

    private fun markDisconnectReason(reason: String?, message: String?) {
        lastDisconnectReason = reason
        lastDisconnectMessage = message
    }

    private fun clearDisconnectReason() {
        lastDisconnectReason = null
        lastDisconnectMessage = null
    }

    // Reports a stalled attempt when OpenVPN sends no state callback before the timeout.
    private fun startConnectWatchdog(attemptAtMillis: Long) {
        // Cancels any earlier watchdog so only the newest attempt can report a stall.
        connectWatchdogJob?.cancel()
        connectWatchdogJob = viewModelScope.launch {
            delay(connectWatchdogTimeoutMs)
            val stateNow = mutableUiState.value.connectionState
            // Fires only if no protocol state arrived since this attempt began and the UI still
            // shows Connecting; a later Connected or Disconnected leaves the UI untouched.
            if (lastProtocolStateAtMillis < attemptAtMillis &&
                stateNow == ConnectionState.Connecting
            ) {
                appendLog(
                    "E",
                    "No OpenVPN state callback within ${connectWatchdogTimeoutMs / 1000}s"
                )
                mutableUiState.update { state ->
                    if (state.isBusy || stateNow == ConnectionState.Connecting) {
                        state.copy(
                            statusMessage = "VPN not responding. Tap Connect to retry.",
                            isBusy = false
                        )
                    } else {
                        state
                    }
                }
            }
        }
    }

    private fun consumeDisconnectReason(): String? {
        val reason = lastDisconnectReason
        val message = lastDisconnectMessage
        // Returns null without clearing when both fields are blank, so a lone blank value is kept
        // until a non-blank one is set.
        if (reason.isNullOrBlank() && message.isNullOrBlank()) return null
        lastDisconnectReason = null
        lastDisconnectMessage = null
        val parts = mutableListOf<String>()
        if (!reason.isNullOrBlank()) parts.add("reason=$reason")
        if (!message.isNullOrBlank()) parts.add("message=$message")
        // With both set this yields "reason=X, message=Y"; each reason is reported once because
        // the fields are cleared first.
        return parts.joinToString(", ")
    }

    private fun startOpenVpnProbe(context: Context) {
        runCatching { context.startService(Intent(context, OpenVpnProcessProbeService::class.java)) }
            .onSuccess { appendLog("I", "OpenVPN probe service started") }
            .onFailure { appendLog("E", "OpenVPN probe start failed: ${it.message}") }
    }

    private fun stopOpenVpnProbe(context: Context) {
        runCatching { context.stopService(Intent(context, OpenVpnProcessProbeService::class.java)) }
            .onSuccess { appendLog("I", "OpenVPN probe service stopped") }
            .onFailure { appendLog("E", "OpenVPN probe stop failed: ${it.message}") }
    }

    private suspend fun ensureValidToken(state: VpnUiState): Result<String> {
        val baseUrl = normalizedControlBaseUrl(state.apiBaseUrl)
        val existingToken = prefs.authToken
        val expMillis = prefs.authTokenExpMillis
        val nowMs = System.currentTimeMillis()
        // An expiry of 0 means the token never expires, so any non-blank stored token is reused
        // without a login.
        if (!existingToken.isNullOrBlank() && (expMillis == 0L || expMillis > nowMs)) {
            return Result.success(existingToken)
        }
        appendLog(
            "I",
            "Auth token ${if (existingToken.isNullOrBlank()) "missing" else "expired"}, refreshing session"
        )
        mutableUiState.update { it.copy(statusMessage = "Refreshing session...") }
        // Stored credentials take priority; the values typed into the UI are used only when the
        // stored ones are blank.
        val username = prefs.lastUsername.ifBlank { state.username }
        val password = prefs.lastPassword.ifBlank { state.password }
        if (username.isNullOrBlank() || password.isNullOrBlank()) {
            return Result.failure(IllegalStateException("Login required"))
        }
        val loginResult = apiClient.login(baseUrl, username, password)
        if (loginResult.isFailure) {
            // The failure is forwarded as is, so callers see the exception from login rather than
            // a wrapped one.
            return Result.failure(loginResult.exceptionOrNull()!!)
        }
        val auth = loginResult.getOrThrow()
        // A successful login with no token throws here instead of returning a failure Result.
        val token = auth.token ?: error("Login token missing")
        prefs.isLoggedIn = true
        prefs.lastUsername = username
        prefs.lastPassword = password
        prefs.authToken = token
        prefs.authTokenExpMillis = auth.expMillis ?: 0L
        // A fresh login clears any running session end time; non-premium users get a 5-minute
        // limit and premium users get none (0).
        prefs.timerEndAtMillis = 0L
        prefs.timerMinutes = if (prefs.isPremium) 0 else 5
        mutableUiState.update {
            it.copy(
                username = username,
                isLoggedIn = true,
                timerEndAtMillis = 0L,
                activeTimerMinutes = if (prefs.isPremium) null else 5
            )
        }
        return Result.success(token)
    }

    private fun timeoutMessage(minutes: Int): String {
        // A limit of zero or below is shown as 5 minutes, so the message never says "0분".
        val displayMinutes = if (minutes <= 0) 5 else minutes
        return "${displayMinutes}분이 종료되었습니다. 다시 연결하려면 버튼을 누르세요"
    }

    private fun applyConnectionState(
        mappedState: ConnectionState,
        vpnStateLabel: String,
        verificationFailed: Boolean?
    ) {
        val context = getApplication<Application>()
        viewModelScope.launch {
            appendLog("I", "UI state: state=${mappedState.name} status=$vpnStateLabel")
            val nowMs = System.currentTimeMillis()
            // 0 means unlimited; only non-premium sessions get the 5-minute limit.
            val maxMinutes = if (prefs.isPremium) 0 else 5
            var endAtMillis = prefs.timerEndAtMillis
            if (mappedState == ConnectionState.Connected && maxMinutes > 0) {
                // Keeps an end time that is still in the future, so repeated Connected callbacks
                // do not extend the session; e.g. an end time 2 minutes from now is kept.
                endAtMillis = if (prefs.timerEndAtMillis > nowMs) {
                    prefs.timerEndAtMillis
                } else {
                    sessionEndAt(nowMs)
                }
                prefs.timerMinutes = maxMinutes
                // The timer service is restarted only when the end time changes, which avoids a
                // restart on duplicate Connected states.
                if (prefs.timerEndAtMillis != endAtMillis) {
                    prefs.timerEndAtMillis = endAtMillis
                    runCatching { TimerService.start(context, endAtMillis) }
                        .onFailure { error ->
                            mutableUiState.update {
                                it.copy(statusMessage = "Timer service failed: ${error.message}")
                            }
                        }
                }
            } else if (mappedState == ConnectionState.Disconnected ||
                mappedState == ConnectionState.Error
            ) {
                // Disconnected and Error clear the timer; Connecting and other states leave the
                // stored end time as it is.
                TimerService.stop(context)
                prefs.timerEndAtMillis = 0L
                prefs.timerMinutes = 0
                endAtMillis = 0L
            }
            prefs.connectionState = mappedState
            mutableUiState.update { current ->
                val effectiveTimerMinutes = prefs.timerMinutes.takeIf { it > 0 }
                current.copy(
                    connectionState = mappedState,
                    statusMessage = vpnStateLabel,
                    timerEndAtMillis = endAtMillis,
                    activeTimerMinutes = effectiveTimerMinutes,
                    isBusy = false,
                    verificationFailed = verificationFailed ?: current.verificationFailed
                )
            }
            if (mappedState == ConnectionState.Connected) {
                startTrafficMonitor()
            } else {
                stopTrafficMonitor(resetRates = true)
            }
        }
    }

}
