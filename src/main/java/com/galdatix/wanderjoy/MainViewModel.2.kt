package com.galdatix.wanderjoy

import android.app.Application
import android.content.Context
import android.content.ServiceConnection
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanlevio.basevpn.IConnectionStateListener
import com.lanlevio.basevpn.IVPNService
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var awaitingConnectionVerification = false
    private var bindRetryJob: Job? = null
    private var connectWatchdogJob: Job? = null
    private var connectionVerificationJob: Job? = null
    private var lastDisconnectMessage: String? = null
    private var lastDisconnectReason: String? = null
    private var lastProtocolStateAtMillis = 0L
    private var lastVpnNetworkStatus: String? = null
    private var requireManualReconnectAfterTimeout = false
    private var trafficMonitorJob: Job? = null
    private var vpnService: IVPNService? = null
    private var vpnServiceConnection: ServiceConnection? = null
    private var wireGuardBackend: GoBackend? = null
    private var wireGuardTunnel: Tunnel? = null

    private val prefs = AppPreferences(application)
    private val apiClient = ApiClient()
    private val busListener: (String, String) -> Unit = { lineLevel, multiline ->
        appendLogLines(lineLevel, multiline)
    }

    private val vpnStateListener = object : IConnectionStateListener.Stub() {
        override fun stateChanged(state: com.lanlevio.basevpn.state.ConnectionState) {
            handleProtocolState(state)
        }

        override fun trafficUpdate(totalTx: Long, totalRx: Long, diffTx: Long, diffRx: Long) {
            updateTrafficRates(diffTx, diffRx)
        }
    }

    private val _uiState = MutableStateFlow(
        VpnUiState(
            apiBaseUrl = prefs.apiBaseUrl,
            username = prefs.lastUsername,
            password = prefs.lastPassword,
            isLoggedIn = prefs.isLoggedIn,
            isPremium = prefs.isPremium,
            remainingDays = computeRemainingDays(prefs.premiumUntilMillis),
            connectionState = prefs.connectionState,
            statusMessage = "",
            logLines = emptyList(),
            uploadRateText = "0.0 KB/s",
            downloadRateText = "0.0 KB/s",
            timerEndAtMillis = prefs.timerEndAtMillis,
            timerMinutes = prefs.timerMinutes.takeIf { it > 0 },
            isBusy = false,
            null,
            false,
            isConnecting = false,
            appLanguageCode = prefs.languageCode,
            preferredWireGuardServer = readPreferredWireGuardServer()
        )
    )

    val uiState: StateFlow<VpnUiState> = _uiState.asStateFlow()

    init {
        DebugLogBus.register(busListener)
        migrateBaseUrlIfNeeded()
        normalizePremiumState()
        validateStoredSession()
        normalizeExpiredTimer()
        normalizeConnectionState()
        if (prefs.isLoggedIn) {
            refreshProfile("startup")
        }
    }

    fun updateApiBaseUrl(value: String) {
        prefs.apiBaseUrl = value
        _uiState.update { it.copy(apiBaseUrl = value) }
    }

    fun updateUsername(value: String) {
        _uiState.update { it.copy(username = value) }
    }

    fun updatePassword(value: String) {
        _uiState.update { it.copy(password = value) }
    }

    fun login() {
        val state = _uiState.value
        val baseUrl = normalizedControlBaseUrl(state.apiBaseUrl)
        if (state.isBusy) return
        if (state.username.isBlank() || state.password.isBlank()) {
            _uiState.update { it.copy(statusMessage = "Enter username and password") }
            return
        }

        _uiState.update { it.copy(isBusy = true, statusMessage = "Logging in...") }
        viewModelScope.launch {
            apiClient.login(baseUrl, state.username, state.password)
                .onSuccess { auth ->
                    if (auth.token.isNullOrBlank()) {
                        _uiState.update {
                            it.copy(
                                isBusy = false,
                                statusMessage = "Login failed: missing token"
                            )
                        }
                        return@onSuccess
                    }

                    prefs.isLoggedIn = true
                    prefs.lastUsername = state.username
                    prefs.lastPassword = state.password
                    prefs.authToken = auth.token
                    prefs.authTokenExpMillis = auth.expMillis ?: 0L
                    prefs.timerEndAtMillis = 0L
                    prefs.timerMinutes = if (prefs.isPremium) 0 else 5

                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            isLoggedIn = true,
                            statusMessage = "Login success",
                            timerEndAtMillis = 0L,
                            timerMinutes = if (prefs.isPremium) null else 5,
                            isConnecting = false
                        )
                    }

                    refreshProfile("login")
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(isBusy = false, statusMessage = "Login failed: ${e.message}")
                    }
                }
        }
    }

    fun register() {
        val state = _uiState.value
        val baseUrl = normalizedControlBaseUrl(state.apiBaseUrl)
        if (state.isBusy) return
        if (state.username.isBlank() || state.password.isBlank()) {
            _uiState.update { it.copy(statusMessage = "Enter username and password") }
            return
        }

        _uiState.update { it.copy(isBusy = true, statusMessage = "Creating account...") }
        viewModelScope.launch {
            apiClient.register(baseUrl, state.username, state.password)
                .onSuccess { auth ->
                    if (auth.token.isNullOrBlank()) {
                        _uiState.update {
                            it.copy(
                                isBusy = false,
                                statusMessage = "Register failed: missing token"
                            )
                        }
                        return@onSuccess
                    }

                    prefs.isLoggedIn = true
                    prefs.lastUsername = state.username
                    prefs.lastPassword = state.password
                    prefs.authToken = auth.token
                    prefs.authTokenExpMillis = auth.expMillis ?: 0L
                    prefs.timerEndAtMillis = 0L
                    prefs.timerMinutes = if (prefs.isPremium) 0 else 5

                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            isLoggedIn = true,
                            statusMessage = "Register success",
                            timerEndAtMillis = 0L,
                            timerMinutes = if (prefs.isPremium) null else 5,
                            isConnecting = false
                        )
                    }

                    refreshProfile("register")
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(isBusy = false, statusMessage = "Register failed: ${e.message}")
                    }
                }
        }
    }

    fun logout() {
        markDisconnectReason("user_logout")
        stopVpnSession(getApplication())
        clearAuthSession()
        _uiState.update {
            it.copy(
                isLoggedIn = false,
                isPremium = false,
                remainingDays = 0,
                connectionState = ConnectionState.Disconnected,
                isBusy = false,
                isConnecting = false,
                statusMessage = "Logged out",
                timerEndAtMillis = 0L,
                timerMinutes = null
            )
        }
    }

    fun connect(context: Context) {
        val preferredServer = _uiState.value.preferredWireGuardServer
        when (preferredServer) {
            WireGuardServer.SERVER2 -> {
                appendLog("I", "Connect requested (default -> server2/wireguard)")
                connectServer2(context)
            }
            WireGuardServer.SERVER3 -> {
                appendLog("I", "Connect requested (default -> server3/wireguard)")
                connectServer3(context)
            }
        }
    }

    fun selectWireGuardServer(server: WireGuardServer) {
        prefs.preferredWireGuardServer = server.name
        _uiState.update { it.copy(preferredWireGuardServer = server) }
        appendLog("I", "Preferred WireGuard server set: ${server.name.lowercase()}")
    }

}
