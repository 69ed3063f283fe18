package com.galdatix.wanderjoy

import android.app.Application
import android.content.Context
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = AppPreferences(application)
    private val apiClient = ApiClient()
    private var requireManualReconnectAfterTimeout = false

    private val _uiState = MutableStateFlow(
        VpnUiState(
            apiBaseUrl = prefs.apiBaseUrl,
            username = prefs.lastUsername.orEmpty(),
            password = prefs.lastPassword.orEmpty(),
            token = prefs.cachedToken.orEmpty(),
            tokenExpiresAtMs = prefs.tokenExpiresAtMs,
            connectionState = prefs.connectionState,
        )
    )

    /**
     * Connects to server 2 in the background: refreshes the session, downloads and
     * applies the WireGuard config, then verifies connectivity.
     */
    fun connectServer2(context: Context) {
        // The state is read once here, so the guards below and the token refresh inside the
        // coroutine all work from this snapshot, not from later edits to the UI state.
        val state = _uiState.value
        val apiBaseUrl = normalizedControlBaseUrl(state.apiBaseUrl)
        appendLog("I", "Connect requested (server2)")
        // This is cleared before any guard runs, so even a blocked request resets it.
        requireManualReconnectAfterTimeout = false
        // A second request while Connecting or busy is dropped and only logged. That keeps two
        // coroutines from running the stop and up sequence at the same time.
        if (state.connectionState == ConnectionState.Connecting) {
            appendLog("E", "Connect blocked: already connecting")
            return
        }
        if (state.isBusy) {
            appendLog("E", "Connect blocked: busy")
            return
        }
        if (apiBaseUrl.isBlank()) {
            appendLog("E", "Connect blocked: server URL empty")
            _uiState.update { it.copy(loginStatus = "Server URL is empty") }
            return
        }
        // The last disconnect reason is cleared only once the request has passed every guard.
        clearDisconnectReason()
        _uiState.update {
            it.copy(
                isBusy = true,
                loginStatus = "Preparing connection...",
                showReconnectOnResume = false,
            )
        }
        viewModelScope.launch {
            try {
                // Any earlier session is stopped first. A failure to stop is swallowed, so a
                // connect can still go ahead when no session was running.
                runCatching { stopVpnSession(context) }
                // Waits 1.2 s after the stop before going on, so the new session starts only after
                // this pause.
                delay(1_200)
                // If the token cannot be refreshed, the flow stops without touching
                // connectionState. Only isBusy is reset and the error text is shown.
                val token = ensureValidToken(state).getOrElse { e ->
                    markDisconnectReason("auth_refresh_failed", e.message)
                    appendLog("E", "Session refresh failed: ${e.message}")
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            loginStatus = e.message ?: "Login required",
                        )
                    }
                    return@launch
                }
                // A non-blank username saved in preferences wins over the one in the snapshot. The
                // snapshot value is used only when the saved one is null or blank.
                val username = prefs.lastUsername.takeIf { !it.isNullOrBlank() } ?: state.username
                if (username.isBlank()) {
                    appendLog("E", "server2 config failed: username missing")
                    _uiState.update { it.copy(isBusy = false, loginStatus = "Login required") }
                    return@launch
                }
                appendLog(
                    "I",
                    "WG request base=$apiBaseUrl username=$username token=${maskToken(token)} server=server2",
                )
                _uiState.update {
                    it.copy(
                        loginStatus = "Downloading config...",
                    )
                }
                // Every failure from here on is saved to prefs as Error as well as to the UI
                // state, so the stored connection state matches what the screen shows.
                val ovpnResult = apiClient.downloadVpnConfigServer2(apiBaseUrl, username, token, "server2")
                val response = ovpnResult.getOrElse { e ->
                    appendLog("E", "WG request failed: ${e.message}")
                    appendLog("E", "WG state FAILED (server2 request)")
                    prefs.connectionState = ConnectionState.Error
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            connectionState = ConnectionState.Error,
                            loginStatus = "Config download failed: ${e.message}",
                        )
                    }
                    return@launch
                }
                appendLog(
                    "I",
                    "WG HTTP ${response.statusCode}, len=${response.body.length}, url=${response.requestUrl}",
                )
                // A response with a non-success status code is rejected before its body is looked
                // at.
                if (!response.isSuccessful) {
                    appendLog("E", "WG HTTP ${response.statusCode}: ${response.errorMessage}")
                    prefs.connectionState = ConnectionState.Error
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            connectionState = ConnectionState.Error,
                            loginStatus = "Config download failed: ${response.errorMessage}",
                        )
                    }
                    return@launch
                }
                // A successful but blank body counts as a failed download, not as a parse error.
                if (response.body.isBlank()) {
                    appendLog("E", "WG response empty")
                    prefs.connectionState = ConnectionState.Error
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            connectionState = ConnectionState.Error,
                            loginStatus = "Config download failed: empty response",
                        )
                    }
                    return@launch
                }
                val config = parseWireGuardConfig(response.body).getOrElse { e ->
                    appendLog("E", "WG config parse failed: ${e.message}")
                    appendLog("E", "WG state FAILED (server2 config parse)")
                    prefs.connectionState = ConnectionState.Error
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            connectionState = ConnectionState.Error,
                            loginStatus = "Config parse failed: ${e.message}",
                        )
                    }
                    return@launch
                }
                appendLog("I", "WG state CONNECTING (server2)")
                val backend = ensureWireGuardBackend(context)
                val tunnel = ensureWireGuardTunnel()
                // The result holds the tunnel state reached by the retry helper. Its name is
                // logged on success.
                val connectResult = setWireGuardStateUpWithRetry(backend, tunnel, config)
                if (connectResult.isSuccess) {
                    val tunnelState = connectResult.getOrThrow()
                    appendLog("I", "WG connect success: ${tunnelState.name}")
                    appendLog("I", "WG state CONNECTED (server2)")
                    applyConnectionState(
                        mappedState = ConnectionState.Connected,
                        status = "Connected",
                        verificationFailed = false,
                    )
                    // Stats are logged right after the tunnel comes up, before verification, so
                    // the two snapshots can be compared.
                    logWireGuardStats(backend, tunnel, "post-up")
                } else {
                    val e = connectResult.exceptionOrNull()
                    appendLog("E", "WG connect failed: ${e?.javaClass?.simpleName}: ${e?.message ?: "unknown"}")
                    appendLog("E", "WG state FAILED (server2)")
                    if (e != null) {
                        // The full stack trace is logged only when the failure has an exception
                        // attached.
                        appendLogLines("E", e.stackTraceToString())
                    }
                    prefs.connectionState = ConnectionState.Error
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            connectionState = ConnectionState.Error,
                            loginStatus = "VPN connect failed: ${e?.message ?: "unknown"}",
                        )
                    }
                    return@launch
                }
                // A failed verification does not undo the connection. The tunnel is already up, so
                // the state stays Connected and only the status text and the verificationFailed
                // flag record the failure.
                val verifyFailed = verifyWireGuardConnectivity(context)
                    .onSuccess { logWireGuardStats(backend, tunnel, "post-verify") }
                    .onFailure {
                        appendLog("E", "WG verify failed: ${it.message}")
                        logWireGuardStats(backend, tunnel, "verify-failed")
                    }
                    .isFailure
                applyConnectionState(
                    mappedState = ConnectionState.Connected,
                    status = if (verifyFailed) "Connected (verify failed)" else "Connected",
                    verificationFailed = verifyFailed,
                )
            } catch (e: Throwable) {
                // This catch covers any throwable left from the steps above. It sets the Error
                // state so that isBusy never stays true after the coroutine ends.
                appendLog("E", "server2 crash guarded: ${e.message}")
                appendLogLines("E", e.stackTraceToString())
                prefs.connectionState = ConnectionState.Error
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        connectionState = ConnectionState.Error,
                        loginStatus = "VPN connect failed: ${e.message}",
                    )
                }
            }
        }
    }
}
