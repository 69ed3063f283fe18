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

    private val _uiState = MutableStateFlow(
        VpnUiState(
            apiBaseUrl = prefs.baseUrl,
            username = prefs.lastUsername.orEmpty(),
            connectionState = prefs.connectionState,
            statusMessage = when (prefs.connectionState) {
                // The initial status text is derived only from the persisted connection state, so
                // a restart shows the last saved state until a new connect updates it.
                ConnectionState.Connected -> "Connected"
                ConnectionState.Connecting -> "Connecting"
                ConnectionState.Error -> "Last connection failed"
                ConnectionState.Disconnected -> "Disconnected"
            }
        )
    )

    private var requireManualReconnectAfterTimeout = false

    // Server3 connect path: clears the old session, refreshes the token, downloads and parses
    // the WireGuard config, brings the tunnel up and verifies connectivity, logging and
    // updating the UI state as it goes.
    fun connectServer3(context: Context) {
        val currentState = _uiState.value
        val baseUrl = normalizedControlBaseUrl(currentState.apiBaseUrl)
        appendLog("I", "Connect requested (server3)")
        // Reset on every request, including ones rejected by the checks below, so a user-initiated
        // connect always clears the manual-reconnect requirement.
        requireManualReconnectAfterTimeout = false

        // The Connecting check reads the snapshot taken above, so two quick calls before isBusy is
        // set can both pass; the isBusy flag set below is what blocks later calls.
        if (currentState.connectionState == ConnectionState.Connecting) {
            appendLog("E", "Connect blocked: already connecting")
            return
        }
        if (currentState.isBusy) {
            appendLog("E", "Connect blocked: busy")
            return
        }
        if (baseUrl.isBlank()) {
            appendLog("E", "Connect blocked: server URL empty")
            _uiState.update { state ->
                state.copy(statusMessage = "Server URL is empty")
            }
            return
        }

        // Any stored disconnect reason is cleared before a new attempt; a token refresh failure
        // records "auth_refresh_failed" as the new reason.
        clearDisconnectReason()
        _uiState.update { state ->
            state.copy(isBusy = true, statusMessage = "Preparing connection...", verificationFailed = false)
        }

        viewModelScope.launch {
            try {
                // Any exception from stopping the old session is ignored here, while exceptions
                // from later steps fall through to the outer catch and end in the Error state.
                runCatching {
                    stopVpnSession(context)
                }
                // Pause after tearing down the previous session before requesting a new token and
                // config; the failure of stopVpnSession is swallowed by runCatching so a missing
                // or already stopped session never blocks a fresh connect.
                delay(1200)

                // A token refresh failure ends the attempt without setting the Error state,
                // leaving the connection state as it was and only clearing isBusy.
                val accessToken = ensureValidToken(currentState).getOrElse { authError ->
                    markDisconnectReason("auth_refresh_failed", authError.message)
                    appendLog("E", "Session refresh failed: ${authError.message}")
                    _uiState.update { state ->
                        state.copy(
                            isBusy = false,
                            statusMessage = authError.message ?: "Login required"
                        )
                    }
                    return@launch
                }
                // The stored username wins over the one typed in the UI; the UI value is used only
                // when the stored one is blank.
                val username = prefs.lastUsername.ifBlank { currentState.username }
                if (username.isBlank()) {
                    appendLog("E", "server3 config failed: username missing")
                    _uiState.update { state ->
                        state.copy(isBusy = false, statusMessage = "Login required")
                    }
                    return@launch
                }

                // The token is masked before logging so the full access token never reaches the
                // log.
                appendLog(
                    "I",
                    "WG request base=${baseUrl} username=${username} token=${maskToken(accessToken)} server=server3"
                )
                _uiState.update { state ->
                    state.copy(statusMessage = "Downloading config...")
                }

                // The server2 download call is reused with server set to "server3"; the request
                // itself failing is handled here, while an HTTP error status is handled below.
                val response = apiClient.downloadVpnConfigServer2(
                    baseUrl = baseUrl,
                    username = username,
                    accessToken = accessToken,
                    server = "server3"
                ).getOrElse { throwable ->
                    appendLog("E", "WG request failed: ${throwable.message}")
                    appendLog("E", "WG state FAILED (server3 request)")
                    prefs.connectionState = ConnectionState.Error
                    _uiState.update { state ->
                        state.copy(
                            isBusy = false,
                            connectionState = ConnectionState.Error,
                            statusMessage = "Config download failed: ${throwable.message}"
                        )
                    }
                    return@launch
                }

                appendLog(
                    "I",
                    "WG HTTP ${response.statusCode}, len=${response.body.length}, url=${response.requestUrl}"
                )
                // Non-2xx responses and blank bodies are separate failures; each persists Error to
                // prefs before updating the UI so the state survives a restart.
                if (!response.isSuccessful) {
                    appendLog("E", "WG HTTP ${response.statusCode}: ${response.errorMessage}")
                    prefs.connectionState = ConnectionState.Error
                    _uiState.update { state ->
                        state.copy(
                            isBusy = false,
                            connectionState = ConnectionState.Error,
                            statusMessage = "Config download failed: ${response.errorMessage}"
                        )
                    }
                    return@launch
                }
                if (response.body.isBlank()) {
                    appendLog("E", "WG response empty")
                    prefs.connectionState = ConnectionState.Error
                    _uiState.update { state ->
                        state.copy(
                            isBusy = false,
                            connectionState = ConnectionState.Error,
                            statusMessage = "Config download failed: empty response"
                        )
                    }
                    return@launch
                }

                val wgQuick = response.body
                val wgConfig = parseWireGuardConfig(wgQuick).getOrElse { throwable ->
                    appendLog("E", "WG config parse failed: ${throwable.message}")
                    appendLog("E", "WG state FAILED (server3 config parse)")
                    prefs.connectionState = ConnectionState.Error
                    _uiState.update { state ->
                        state.copy(
                            isBusy = false,
                            connectionState = ConnectionState.Error,
                            statusMessage = "Config parse failed: ${throwable.message}"
                        )
                    }
                    return@launch
                }

                appendLog("I", "WG state CONNECTING (server3)")
                // The backend and tunnel are passed to stats logging after success and
                // verification so the same instances are inspected.
                val backend = ensureWireGuardBackend(context)
                val tunnel = ensureWireGuardTunnel()
                setWireGuardStateUpWithRetry(
                    backend = backend,
                    tunnel = tunnel,
                    config = wgConfig
                ).fold(
                    onSuccess = { state ->
                        appendLog("I", "WG connect success: ${state.name}")
                        appendLog("I", "WG state CONNECTED (server3)")
                        applyConnectionState(
                            mappedState = ConnectionState.Connected,
                            status = "Connected",
                            verificationFailed = false
                        )
                        logWireGuardStats(backend, tunnel, "server3-post-up")
                    },
                    onFailure = { throwable ->
                        appendLog(
                            "E",
                            "WG connect failed: ${throwable.javaClass.simpleName}: ${throwable.message ?: "unknown"}"
                        )
                        appendLog("E", "WG state FAILED (server3)")
                        appendLogLines("E", throwable.stackTraceToString())
                        prefs.connectionState = ConnectionState.Error
                        _uiState.update { state ->
                            state.copy(
                                isBusy = false,
                                connectionState = ConnectionState.Error,
                                statusMessage = "VPN connect failed: ${throwable.message ?: "unknown"}"
                            )
                        }
                        return@launch
                    }
                )

                // Verification runs only after the tunnel is up, and a failed check still leaves
                // the state Connected, with verificationFailed set to true and a distinct status
                // text, rather than marking an error.
                verifyWireGuardConnectivity(context).fold(
                    onSuccess = {
                        logWireGuardStats(backend, tunnel, "server3-post-verify")
                        applyConnectionState(
                            mappedState = ConnectionState.Connected,
                            status = "Connected",
                            verificationFailed = false
                        )
                    },
                    onFailure = { throwable ->
                        appendLog("E", "WG verify failed: ${throwable.message}")
                        logWireGuardStats(backend, tunnel, "server3-verify-failed")
                        applyConnectionState(
                            mappedState = ConnectionState.Connected,
                            status = "Connected (verify failed)",
                            verificationFailed = true
                        )
                    }
                )
            } catch (error: Throwable) {
                // Catch-all for any throwable escaping the steps above, so isBusy is always
                // cleared and Error is persisted instead of the coroutine failing silently.
                appendLog("E", "server3 crash guarded: ${error.message}")
                appendLogLines("E", error.stackTraceToString())
                prefs.connectionState = ConnectionState.Error
                _uiState.update { state ->
                    state.copy(
                        isBusy = false,
                        connectionState = ConnectionState.Error,
                        statusMessage = "VPN connect failed: ${error.message}"
                    )
                }
            }
        }
    }
}
