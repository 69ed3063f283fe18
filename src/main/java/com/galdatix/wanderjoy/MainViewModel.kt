/*
 * Holds the whole VPN screen state in one StateFlow and drives login, registration, WireGuard
 * connects, premium status and the free-session timer from it. Most actions read a snapshot of
 * _uiState, write results to AppPreferences and then copy them into the flow, so the two are kept
 * in step by hand. A connect stops any old session, makes sure a token is usable, downloads and
 * parses a WireGuard config, raises the tunnel through GoBackend and then probes the internet over
 * the VPN network. Every state change ends in applyConnectionState, which also starts or stops
 * TimerService and the traffic sampler. Log lines from this class and from DebugLogBus collect in
 * debugLogLines.
 */
package com.galdatix.wanderjoy

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.TrafficStats
import android.os.IBinder
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanlevio.basevpn.IConnectionStateListener
import com.lanlevio.basevpn.IVPNService
import com.lanlevio.basevpn.state.ConnectionState as ProtocolState
import com.lanlevio.openvpn.configuration.OpenVPNConfig
import com.lanlevio.openvpn.service.OpenVPNService
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.ceil
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

private const val SERVER3_WG_QUICK_CONFIG = """
[Interface]
PrivateKey = <WIREGUARD_PRIVATE_KEY>
Address = 10.0.0.4/24
DNS = 8.8.8.8, 1.1.1.1

[Peer]
PublicKey = ieoKcNxR/44JE/6Kukft1PrO3tjl5xOEsLy8p1WT5WQ=
Endpoint = 203.0.113.10:51820
AllowedIPs = 0.0.0.0/0
PersistentKeepalive = 25
"""
/**
 * Length of a free session in minutes. It is used both for the timer end (5 × 60,000 = 300,000 ms
 * in sessionEndAt) and as the timerMinutes value shown to logged-in non-premium users.
 */
private const val FREE_SESSION_MINUTES = 5
/**
 * Days that each activatePremiumPass call adds; 30 × MILLIS_PER_DAY = 2,592,000,000 ms.
 */
private const val PREMIUM_PASS_DAYS = 30
private const val FORCE_IPV4_ONLY = true
/**
 * Upper bound that startConnectivityVerification waits for a usable VPN network before it stops
 * the session and reports Error.
 */
private const val VPN_NETWORK_WAIT_MS = 30_000L
private const val MAX_LOG_LINES = 300
/**
 * 86,400,000 ms. It is a Long so that day products stay in range: 30 days is about 2.59 billion
 * ms, which is above Int's maximum of about 2.147 billion.
 */
private const val MILLIS_PER_DAY = 24L * 60L * 60L * 1000L

/**
 * An AndroidViewModel, so it can reach the Application context for system services, TimerService
 * and the VPN backends without holding an Activity.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {
    companion object {
        /**
         * Delay before the first bind retry and between retries: the first retry runs 2.5 s after
         * the initial bind and the twelfth at 2.5 + 11 × 2.5 = 30 s.
         */
        private const val OPENVPN_BIND_RETRY_DELAY_MS = 2_500L
        /**
         * Number of bind retries before scheduleOpenVpnBindRetry gives up and logs that the
         * retries are exhausted.
         */
        private const val OPENVPN_BIND_RETRY_MAX = 12
        /**
         * Cap on debugLogLines. appendLog keeps only the newest 300 entries, so the 301st entry
         * drops the oldest.
         */
        private const val MAX_DEBUG_LOG_LINES = 300
    }

    /**
     * True while an OpenVPN connectivity verification is pending or running. handleProtocolState,
     * recheckConnectivity and startOpenVpnService check it so that a second verification is not
     * started. stopVpnSession clears it, and so does the end of each verification.
     */
    private var awaitingConnectionVerification = false
    /**
     * Pending bind retry loop. It is cancelled when the service connects, when a new OpenVPN start
     * begins and when the service is stopped.
     */
    private var bindRetryJob: Job? = null
    /**
     * Job started by startConnectWatchdog. Any protocol state callback cancels it, and so does
     * stopVpnSession.
     */
    private var connectWatchdogJob: Job? = null
    /**
     * Grace period of 20 s for the first OpenVPN state callback after a connect attempt.
     */
    private val connectWatchdogTimeoutMs = 20_000L
    /**
     * Running startConnectivityVerification job, kept so that a new check, a non-CONNECTED state
     * or a teardown can cancel it.
     */
    private var connectionVerificationJob: Job? = null
    /**
     * Detail text that goes with lastDisconnectReason. Both are set by markDisconnectReason and
     * read once by consumeDisconnectReason.
     */
    private var lastDisconnectMessage: String? = null
    /**
     * Reason tag for the next disconnect. It is attached to the log line when OpenVPN reports
     * Disconnected or Error, and is then cleared.
     */
    private var lastDisconnectReason: String? = null
    /**
     * Wall-clock time of the latest OpenVPN state callback. The watchdog compares it with the
     * attempt start to tell whether any callback has arrived since then.
     */
    private var lastProtocolStateAtMillis = 0L
    /**
     * Last message written by logVpnNetworkStatus. It suppresses repeats while
     * awaitVpnNetworkReady polls every 500 ms, and it is never reset.
     */
    private var lastVpnNetworkStatus: String? = null
    /**
     * Timeout lock. It is set when a session timer runs out. While it is set, handleProtocolState
     * tears down any CONNECTED or CONNECTING report so that the tunnel does not come back on its
     * own. Only the two connect methods clear it.
     */
    private var requireManualReconnectAfterTimeout = false
    /**
     * Non-null while the one-second TrafficStats sampler runs. startTrafficMonitor uses it to
     * avoid starting a second loop.
     */
    private var trafficMonitorJob: Job? = null
    /**
     * AIDL interface of the bound OpenVPNService. It is null until onServiceConnected runs and
     * after every unbind or binding loss.
     */
    private var vpnService: IVPNService? = null
    /**
     * Current binding. It is nulled together with vpnService whenever the binding ends, fails or
     * is released.
     */
    private var vpnServiceConnection: ServiceConnection? = null
    /**
     * Created on the first WireGuard connect and reused afterwards, so stopWireGuard talks to the
     * same backend that raised the tunnel.
     */
    private var wireGuardBackend: GoBackend? = null
    /**
     * Single tunnel object reused across connects, so the DOWN call in stopWireGuard targets the
     * tunnel that setState UP was given.
     */
    private var wireGuardTunnel: Tunnel? = null

    /**
     * Persistent store that survives restarts. The initial UI state and every normalisation step
     * in init read from it.
     */
    private val prefs = AppPreferences(application)
    /**
     * HTTP client for login, register, profile, purchase and WireGuard config requests. Each call
     * returns a Result instead of throwing.
     */
    private val apiClient = ApiClient()
    /**
     * Kept in a field so that the same lambda instance can be unregistered from DebugLogBus in
     * onCleared. Multi-line messages are split into separate log entries.
     */
    private val busListener: (String, String) -> Unit = { lineLevel, multiline ->
        appendLogLines(lineLevel, multiline)
    }

    /**
     * Callback handed to the OpenVPN service through registerCallback. Binder calls can arrive on
     * a binder thread, so state changes are posted to the main thread before handleProtocolState
     * touches the shared fields. Main.immediate runs at once when the call is already on the main
     * thread.
     */
    private val vpnStateListener = object : IConnectionStateListener.Stub() {
        override fun stateChanged(state: ProtocolState) {
            viewModelScope.launch(Dispatchers.Main.immediate) {
                handleProtocolState(state)
            }
        }

        // Passes the interval deltas rather than the running totals, so the UI shows the bytes
        // moved since the previous report, formatted as a rate.
        override fun trafficUpdate(totalTx: Long, totalRx: Long, diffTx: Long, diffRx: Long) {
            updateTrafficRates(diffTx, diffRx)
        }
    }

    /**
     * Seeded from prefs. Status, logs, busy flag and dialog fields start empty. A stored
     * timerMinutes of 0 becomes null, which means no timer is shown. remainingDays is worked out
     * from the stored expiry, and reading the preferred server may repair an unknown stored value.
     */
    private val _uiState = MutableStateFlow(
        VpnUiState(
            apiBaseUrl = prefs.apiBaseUrl,
            username = prefs.lastUsername,
            password = prefs.lastPassword,
            isLoggedIn = prefs.isLoggedIn,
            isPremium = prefs.isPremium,
            premiumRemainingDays = computeRemainingDays(prefs.premiumUntilMillis),
            connectionState = prefs.connectionState,
            statusMessage = "",
            debugLogLines = emptyList(),
            uploadRate = "0.0 KB/s",
            downloadRate = "0.0 KB/s",
            timerEndAtMillis = prefs.timerEndAtMillis,
            timerMinutes = prefs.timerMinutes.takeIf { it > 0 },
            isBusy = false,
            timeoutMessage = null,
            showTimeoutDialog = false,
            verificationFailed = false,
            languageCode = prefs.languageCode,
            preferredWireGuardServer = readPreferredWireGuardServer()
        )
    )

    /**
     * Read-only view for the UI. All writes go through _uiState.update.
     */
    val uiState: StateFlow<VpnUiState> = _uiState.asStateFlow()

    /**
     * The steps run in order: the URL is fixed first so that later requests use it; premium expiry
     * is settled before validateStoredSession, which returns early for premium users; a stale
     * timer and a stale Connecting state are then cleared. The profile refresh runs only if the
     * user is still logged in after all of this.
     */
    init {
        DebugLogBus.register(busListener)
        // Must run before anything calls normalizedControlBaseUrl, so that the stored URL is
        // already repaired.
        migrateBaseUrlIfNeeded()
        normalizePremiumState()
        // May stop a running VPN and reset timer fields when the stored token is missing or
        // expired.
        validateStoredSession()
        normalizeExpiredTimer()
        normalizeConnectionState()
        // Checks prefs rather than the UI state, because validateStoredSession may have cleared
        // the login.
        if (prefs.isLoggedIn) {
            refreshProfile("startup")
        }
    }

    /**
     * Stores the raw input unchanged. Normalising it, and falling back to the default for local
     * hosts, happens only at use time in normalizedControlBaseUrl.
     */
    fun updateApiBaseUrl(value: String) {
        prefs.apiBaseUrl = value
        _uiState.update { it.copy(apiBaseUrl = value) }
    }

    /**
     * Kept only in the UI state. A successful login, register or token refresh is what writes it
     * to prefs.
     */
    fun updateUsername(value: String) {
        _uiState.update { it.copy(username = value) }
    }

    /**
     * Held in memory only until a successful login, register or silent re-login copies it into
     * prefs.lastPassword.
     */
    fun updatePassword(value: String) {
        _uiState.update { it.copy(password = value) }
    }

    /**
     * Logs in with the typed credentials. On success it stores the session and starts a profile
     * refresh; on failure only the status text changes.
     */
    fun login() {
        val state = _uiState.value
        // Normalising can itself rewrite prefs and the UI state when the URL points at a local
        // host. This happens before the busy check.
        val baseUrl = normalizedControlBaseUrl(state.apiBaseUrl)
        // Blocks a second request while one is in flight. Every outcome below resets isBusy.
        if (state.isBusy) return
        if (state.username.isBlank() || state.password.isBlank()) {
            _uiState.update { it.copy(statusMessage = "Enter username and password") }
            return
        }

        _uiState.update { it.copy(isBusy = true, statusMessage = "Logging in...") }
        viewModelScope.launch {
            // Uses the snapshot taken before launch, so credentials typed while the request runs
            // are not the ones stored.
            apiClient.login(baseUrl, state.username, state.password)
                .onSuccess { auth ->
                    if (auth.token.isNullOrBlank()) {
                        // A success without a token counts as a failure, and no prefs are changed.
                        _uiState.update {
                            it.copy(
                                isBusy = false,
                                statusMessage = "Login failed: missing token"
                            )
                        }
                        return@onSuccess
                    }

                    // Stores the session. The credentials are kept for the silent re-login in
                    // ensureValidToken. A missing expiry is stored as 0, which ensureValidToken
                    // treats as never expiring. Any old timer end is cleared.
                    prefs.isLoggedIn = true
                    prefs.lastUsername = state.username
                    prefs.lastPassword = state.password
                    prefs.authToken = auth.token
                    prefs.authTokenExpMillis = auth.expMillis ?: 0L
                    prefs.timerEndAtMillis = 0L
                    // Free users start with a 5-minute allowance. Premium users get 0, meaning no
                    // limit, and null timerMinutes in the UI.
                    prefs.timerMinutes = if (prefs.isPremium) 0 else FREE_SESSION_MINUTES

                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            isLoggedIn = true,
                            statusMessage = "Login success",
                            timerEndAtMillis = 0L,
                            timerMinutes = if (prefs.isPremium) null else FREE_SESSION_MINUTES,
                        )
                    }

                    // Premium status comes from the profile call, not from the login response, so
                    // it is fetched right after the session is stored.
                    refreshProfile("login")
                }
                .onFailure { e ->
                    _uiState.update {
                        it.copy(isBusy = false, statusMessage = "Login failed: ${e.message}")
                    }
                }
        }
    }

    /**
     * Same flow as login against the register endpoint. On success the new account is treated as
     * logged in at once, with the same stored fields.
     */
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
            // Uses the snapshot credentials, like login. The error message from the Result is
            // shown unchanged in the status.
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
                    prefs.timerMinutes = if (prefs.isPremium) 0 else FREE_SESSION_MINUTES

                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            isLoggedIn = true,
                            statusMessage = "Register success",
                            timerEndAtMillis = 0L,
                            timerMinutes = if (prefs.isPremium) null else FREE_SESSION_MINUTES,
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

    /**
     * Tears down the tunnel and timer first, then wipes the stored auth and premium fields. The UI
     * is reset to match; the stored username and password stay.
     */
    fun logout() {
        // stopVpnSession clears the disconnect reason again as one of its steps.
        markDisconnectReason("user_logout")
        stopVpnSession(getApplication())
        clearAuthSession()
        _uiState.update {
            it.copy(
                isLoggedIn = false,
                isPremium = false,
                premiumRemainingDays = 0,
                connectionState = ConnectionState.Disconnected,
                isBusy = false,
                statusMessage = "Logged out",
                timerEndAtMillis = 0L,
                timerMinutes = null
            )
        }
    }

    /**
     * Sends the connect to the server picked with selectWireGuardServer. The chosen method then
     * runs its own guards.
     */
    fun connect(context: Context) {
        when (_uiState.value.preferredWireGuardServer) {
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

    /**
     * Stored by enum name so that readPreferredWireGuardServer can restore it with valueOf. It
     * takes effect on the next connect.
     */
    fun selectWireGuardServer(server: WireGuardServer) {
        prefs.preferredWireGuardServer = server.name
        _uiState.update { it.copy(preferredWireGuardServer = server) }
        appendLog("I", "Preferred WireGuard server set: ${server.name.lowercase()}")
    }


    /**
     * Connects to server 2 in the background: refreshes the session, downloads and
     * applies the WireGuard config, then verifies connectivity.
     */
    fun connectServer2(context: Context) {
        // Snapshot used for the guards, the token refresh and the fallback username. Later edits
        // to the state do not affect this attempt.
        val state = _uiState.value
        val apiBaseUrl = normalizedControlBaseUrl(state.apiBaseUrl)
        appendLog("I", "Connect requested (server2)")
        // A connect started by the user lifts the timeout lock, so handleProtocolState no longer
        // tears down new sessions.
        requireManualReconnectAfterTimeout = false
        // Guards against double taps. Either flag blocks the attempt without changing the state.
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
            _uiState.update { it.copy(statusMessage = "Server URL is empty") }
            return
        }
        // Drops any stale reason so that a later disconnect is not logged with an old cause.
        clearDisconnectReason()
        _uiState.update {
            it.copy(
                isBusy = true,
                statusMessage = "Preparing connection...",
            )
        }
        viewModelScope.launch {
            try {
                // Any previous WireGuard or OpenVPN session is torn down first. A failure there is
                // swallowed so that the new connect still proceeds.
                runCatching { stopVpnSession(context) }
                // Pause of 1.2 s between the teardown and the new attempt.
                delay(1_200)
                // Returns the stored token, or logs in again with stored credentials when it is
                // missing or expired. Failure ends the attempt with only busy cleared; the
                // connection state is not set to Error.
                val token = ensureValidToken(state).getOrElse { e ->
                    markDisconnectReason("auth_refresh_failed", e.message)
                    appendLog("E", "Session refresh failed: ${e.message}")
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            statusMessage = e.message ?: "Login required",
                        )
                    }
                    return@launch
                }
                // The stored username wins, and the one typed in the snapshot is the fallback.
                val username = prefs.lastUsername.takeIf { !it.isNullOrBlank() } ?: state.username
                if (username.isBlank()) {
                    appendLog("E", "server2 config failed: username missing")
                    _uiState.update { it.copy(isBusy = false, statusMessage = "Login required") }
                    return@launch
                }
                // The token is masked in the log, for example abcd1234 is logged as ***1234.
                appendLog(
                    "I",
                    "WG request base=$apiBaseUrl username=$username token=${maskToken(token)} server=server2",
                )
                _uiState.update {
                    it.copy(
                        statusMessage = "Downloading config...",
                    )
                }
                // The last argument selects the server config to download.
                val configResult = apiClient.downloadWireGuardConfig(apiBaseUrl, username, token, "server2")
                // A failed request marks Error in both prefs and the UI state, so the stored state
                // also shows the failure after a restart.
                val response = configResult.getOrElse { e ->
                    appendLog("E", "WG request failed: ${e.message}")
                    appendLog("E", "WG state FAILED (server2 request)")
                    prefs.connectionState = ConnectionState.Error
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            connectionState = ConnectionState.Error,
                            statusMessage = "Config download failed: ${e.message}",
                        )
                    }
                    return@launch
                }
                appendLog(
                    "I",
                    "WG HTTP ${response.statusCode}, len=${response.body.length}, url=${response.requestUrl}",
                )
                // The request completed but the response is not successful. The response's own
                // errorMessage is shown.
                if (!response.isSuccessful) {
                    appendLog("E", "WG HTTP ${response.statusCode}: ${response.errorMessage}")
                    prefs.connectionState = ConnectionState.Error
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            connectionState = ConnectionState.Error,
                            statusMessage = "Config download failed: ${response.errorMessage}",
                        )
                    }
                    return@launch
                }
                // A blank body is caught here so the status says the response was empty, rather
                // than showing a parser error.
                if (response.body.isBlank()) {
                    appendLog("E", "WG response empty")
                    prefs.connectionState = ConnectionState.Error
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            connectionState = ConnectionState.Error,
                            statusMessage = "Config download failed: empty response",
                        )
                    }
                    return@launch
                }
                // Accepts wg-quick text or several JSON shapes; see parseWireGuardConfig. A parse
                // error ends in Error like the download failures.
                val config = parseWireGuardConfig(response.body).getOrElse { e ->
                    appendLog("E", "WG config parse failed: ${e.message}")
                    appendLog("E", "WG state FAILED (server2 config parse)")
                    prefs.connectionState = ConnectionState.Error
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            connectionState = ConnectionState.Error,
                            statusMessage = "Config parse failed: ${e.message}",
                        )
                    }
                    return@launch
                }
                appendLog("I", "WG state CONNECTING (server2)")
                // The backend and tunnel are created once and reused by later connects and by
                // stopWireGuard.
                val backend = ensureWireGuardBackend(context)
                val tunnel = ensureWireGuardTunnel()
                // Up to three tries on the IO dispatcher, one second apart, returning the final
                // tunnel state or the last error.
                val connectResult = setWireGuardStateUpWithRetry(backend, tunnel, config)
                if (connectResult.isSuccess) {
                    val tunnelState = connectResult.getOrThrow()
                    appendLog("I", "WG connect success: ${tunnelState.name}")
                    appendLog("I", "WG state CONNECTED (server2)")
                    // Shown as Connected before verification, so the free timer and the traffic
                    // sampler start at once. Verification below can only add the "verify failed"
                    // flag; it never turns this into Error.
                    applyConnectionState(
                        mappedState = ConnectionState.Connected,
                        status = "Connected",
                        verificationFailed = false,
                    )
                    logWireGuardStats(backend, tunnel, "post-up")
                } else {
                    val e = connectResult.exceptionOrNull()
                    appendLog("E", "WG connect failed: ${e?.javaClass?.simpleName}: ${e?.message ?: "unknown"}")
                    appendLog("E", "WG state FAILED (server2)")
                    if (e != null) {
                        appendLogLines("E", e.stackTraceToString())
                    }
                    prefs.connectionState = ConnectionState.Error
                    _uiState.update {
                        it.copy(
                            isBusy = false,
                            connectionState = ConnectionState.Error,
                            statusMessage = "VPN connect failed: ${e?.message ?: "unknown"}",
                        )
                    }
                    return@launch
                }
                // The check result only changes the status text and the flag. The tunnel stays up
                // either way.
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
                // Last-resort guard. Any exception escaping the steps above, including those from
                // the backend, ends in Error with busy cleared.
                appendLog("E", "server2 crash guarded: ${e.message}")
                appendLogLines("E", e.stackTraceToString())
                prefs.connectionState = ConnectionState.Error
                _uiState.update {
                    it.copy(
                        isBusy = false,
                        connectionState = ConnectionState.Error,
                        statusMessage = "VPN connect failed: ${e.message}",
                    )
                }
            }
        }
    }

    // Server3 connect path: clears the old session, refreshes the token, downloads and parses
    // the WireGuard config, brings the tunnel up and verifies connectivity, logging and
    // updating the UI state as it goes.
    fun connectServer3(context: Context) {
        // Snapshot taken before launch. The guards, the token refresh and the fallback username
        // all read this copy.
        val currentState = _uiState.value
        val baseUrl = normalizedControlBaseUrl(currentState.apiBaseUrl)
        appendLog("I", "Connect requested (server3)")
        requireManualReconnectAfterTimeout = false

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

        clearDisconnectReason()
        // Unlike server2, this path also clears the previous verificationFailed flag at the start.
        _uiState.update { state ->
            state.copy(isBusy = true, statusMessage = "Preparing connection...", verificationFailed = false)
        }

        viewModelScope.launch {
            try {
                runCatching {
                    stopVpnSession(context)
                }
                delay(1200)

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
                // ifBlank falls back to the typed username when the stored one is blank.
                val username = prefs.lastUsername.ifBlank { currentState.username }
                if (username.isBlank()) {
                    appendLog("E", "server3 config failed: username missing")
                    _uiState.update { state ->
                        state.copy(isBusy = false, statusMessage = "Login required")
                    }
                    return@launch
                }

                appendLog(
                    "I",
                    "WG request base=${baseUrl} username=${username} token=${maskToken(accessToken)} server=server3"
                )
                _uiState.update { state ->
                    state.copy(statusMessage = "Downloading config...")
                }

                // The same download call as server2, with server set to "server3"; the request
                // itself failing is handled here, while an HTTP error status is handled below.
                val response = apiClient.downloadWireGuardConfig(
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

                val wgConfig = parseWireGuardConfig(response.body).getOrElse { throwable ->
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
                val backend = ensureWireGuardBackend(context)
                val tunnel = ensureWireGuardTunnel()
                // fold is inline, so the return@launch in onFailure leaves the whole coroutine,
                // and verification below runs only after a successful raise.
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

                // Unlike server2, a passed check applies Connected again. Both branches keep the
                // connection Connected and differ only in status text and flag.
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
                // Catches anything the steps above let escape, so busy is never left set and the
                // state ends in Error.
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

    /**
     * Releases the OpenVPN binding and the bus listener. The WireGuard tunnel, TimerService and
     * prefs are left as they are.
     */
    override fun onCleared() {
        unbindOpenVpnService(getApplication())
        DebugLogBus.unregister(busListener)
        super.onCleared()
    }

    /**
     * Startup check for non-premium users. Without a stored token, any VPN is stopped and the
     * timer cleared. A token with a non-zero expiry in the past does the same but keeps the login,
     * so that Connect can renew it. An expiry of 0 is treated as no expiry.
     */
    private fun validateStoredSession() {
        if (prefs.isPremium) {
            return
        }
        val token = prefs.authToken
        val tokenExp = prefs.authTokenExpMillis
        val hasToken = !token.isNullOrBlank()
        if (!hasToken) {
            markDisconnectReason("missing_token")
            stopVpnSession(getApplication())
            // Here the login flag can still be true with the token gone. The login is then kept,
            // and the user is asked to reconnect, which makes ensureValidToken log in again with
            // the stored credentials.
            if (!prefs.isLoggedIn) {
                clearAuthSession()
            }
            _uiState.update {
                it.copy(
                    isLoggedIn = prefs.isLoggedIn,
                    connectionState = ConnectionState.Disconnected,
                    statusMessage = if (prefs.isLoggedIn) "Session expired. Tap Connect to renew." else it.statusMessage,
                    timerEndAtMillis = 0L,
                    timerMinutes = null,
                    verificationFailed = false
                )
            }
            return
        }
        // Example: an expiry of 1,000 with a current time of 2,000 counts as expired; an expiry of
        // 0 never does.
        if (tokenExp > 0L && tokenExp <= System.currentTimeMillis()) {
            markDisconnectReason("token_expired")
            stopVpnSession(getApplication())
            _uiState.update {
                it.copy(
                    connectionState = ConnectionState.Disconnected,
                    statusMessage = "Session expired. Tap Connect to renew.",
                    timerEndAtMillis = 0L,
                    timerMinutes = null,
                    verificationFailed = false
                )
            }
        }
    }

    /**
     * Handles a timer that ran out while the app was closed. It stops the VPN and clears the timer
     * fields without showing the timeout dialog.
     */
    private fun normalizeExpiredTimer() {
        val endAt = prefs.timerEndAtMillis
        if (endAt > 0L && endAt <= System.currentTimeMillis()) {
            // Sets the timeout lock, so a reconnect that the VPN service reports by itself is torn
            // down until the user taps Connect.
            requireManualReconnectAfterTimeout = true
            markDisconnectReason("timer_expired_on_start")
            stopVpnSession(getApplication())
            _uiState.update {
                it.copy(
                    connectionState = ConnectionState.Disconnected,
                    timerEndAtMillis = 0L,
                    timerMinutes = null,
                    verificationFailed = false
                )
            }
        }
    }

    /**
     * Downgrades premium whose stored expiry is in the past. An expiry of 0 means no known end,
     * and premium is kept.
     */
    private fun normalizePremiumState() {
        if (!prefs.isPremium) {
            return
        }
        val premiumUntil = prefs.premiumUntilMillis
        // Example: premiumUntil 5,000 and a current time of 6,000 gives a downgrade; premiumUntil
        // 0 leaves premium as it is.
        if (premiumUntil > 0L && premiumUntil <= System.currentTimeMillis()) {
            prefs.isPremium = false
            prefs.premiumUntilMillis = 0L
            prefs.timerEndAtMillis = 0L
            // After the downgrade, a logged-in user gets the 5-minute free allowance back; a
            // logged-out user gets none.
            prefs.timerMinutes = if (prefs.isLoggedIn) FREE_SESSION_MINUTES else 0
            _uiState.update {
                it.copy(
                    isPremium = false,
                    premiumRemainingDays = 0,
                    statusMessage = "Premium expired",
                    timerEndAtMillis = 0L,
                    timerMinutes = if (prefs.isLoggedIn) FREE_SESSION_MINUTES else null
                )
            }
        }
    }

    /**
     * If no network with VPN transport exists, a stored Connecting state is stale and becomes
     * Disconnected. A stored Connected state is left as it is.
     */
    private fun normalizeConnectionState() {
        // getSystemService with a class can return null; the check is then skipped and nothing
        // changes.
        val manager = getApplication<Application>()
            .getSystemService(ConnectivityManager::class.java) ?: return
        val hasVpn = manager.allNetworks.any { network ->
            val caps = manager.getNetworkCapabilities(network)
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
        if (hasVpn) {
            return
        }
        // Only Connecting is corrected. Connected and Error stay as stored even without a VPN
        // network.
        val isConnecting = prefs.connectionState == ConnectionState.Connecting
        if (isConnecting) {
            prefs.connectionState = ConnectionState.Disconnected
            _uiState.update { it.copy(connectionState = ConnectionState.Disconnected) }
        }
    }

    /**
     * Resets everything tied to the session and to premium. lastUsername and lastPassword are
     * kept, so the login form stays filled.
     */
    private fun clearAuthSession() {
        prefs.isLoggedIn = false
        prefs.authToken = null
        prefs.authTokenExpMillis = 0L
        prefs.isPremium = false
        prefs.premiumUntilMillis = 0L
        prefs.timerEndAtMillis = 0L
        prefs.timerMinutes = 0
    }

    /**
     * The user-started disconnect. It tears down everything and resets the timer and the
     * verification flag in the UI.
     */
    fun disconnect(context: Context) {
        markDisconnectReason("user_disconnect")
        stopVpnSession(context)
        _uiState.update {
            it.copy(
                connectionState = ConnectionState.Disconnected,
                statusMessage = "Disconnected",
                timerEndAtMillis = 0L,
                timerMinutes = null,
                verificationFailed = false
            )
        }
    }

    /**
     * Called when the session timer runs out. It stops the VPN, sets the timeout lock and shows
     * the timeout dialog.
     */
    fun onTimerExpired() {
        // Read before stopVpnSession sets the stored minutes to 0, so the dialog can still name
        // the session length.
        val minutes = prefs.timerMinutes
        requireManualReconnectAfterTimeout = true
        markDisconnectReason("timer_expired")
        stopVpnSession(getApplication())
        _uiState.update {
            it.copy(
                connectionState = ConnectionState.Disconnected,
                statusMessage = "Timed out",
                timerEndAtMillis = 0L,
                timerMinutes = null,
                timeoutMessage = timeoutMessage(minutes),
                showTimeoutDialog = true,
                verificationFailed = false
            )
        }
    }

    /**
     * Hides the dialog only. The timeout lock stays until the next connect.
     */
    fun dismissTimeoutDialog() {
        _uiState.update {
            it.copy(timeoutMessage = null, showTimeoutDialog = false)
        }
    }

    /**
     * Only sets a status text; no purchase flow starts from here.
     */
    fun onPremiumClick() {
        _uiState.update { it.copy(statusMessage = "Purchase not available") }
    }

    /**
     * Confirms a store purchase with the server and applies the returned premium state. onResult
     * is called exactly once on every path: token failure, missing username, or the API result.
     */
    fun confirmPurchase(
        purchaseToken: String,
        productId: String,
        onResult: (Boolean) -> Unit
    ) {
        val current = _uiState.value
        viewModelScope.launch {
            // The token may be refreshed by a silent login first. If that fails, the purchase is
            // reported as not confirmed.
            val token = ensureValidToken(current)
                .getOrElse { err ->
                    appendLog("E", "Purchase confirm failed: ${err.message}")
                    _uiState.update { it.copy(statusMessage = err.message ?: "Login required") }
                    onResult(false)
                    return@launch
                }
            // The stored username is used when it is not blank, otherwise the one from the
            // snapshot.
            val username = prefs.lastUsername.takeIf { it.isNotBlank() } ?: current.username
            if (username.isNullOrBlank()) {
                appendLog("E", "Purchase confirm failed: username missing")
                onResult(false)
                return@launch
            }
            appendLog("I", "Purchase confirm request: user=$username productId=$productId")
            // The raw apiBaseUrl from the snapshot is passed here, unlike the other requests,
            // which first go through normalizedControlBaseUrl.
            val result = apiClient.confirmPurchase(
                current.apiBaseUrl,
                username,
                token,
                productId,
                purchaseToken,
                "android"
            )
            // Applies the server's plan, expiry and remaining days under the source "purchase",
            // which also stops the timer for premium.
            result.onSuccess { resp ->
                applyPremiumSnapshot(resp.plan, resp.expiresAt, resp.remainingDays, "purchase")
                _uiState.update { it.copy(statusMessage = "Purchase confirmed") }
                onResult(true)
            }.onFailure { err ->
                appendLog("E", "Purchase confirm failed: ${err.message}")
                _uiState.update { it.copy(statusMessage = "Purchase confirm failed: ${err.message}") }
                onResult(false)
            }
        }
    }

    /**
     * Local premium extension with source "manual"; the server is not contacted.
     */
    fun activatePremiumPass() {
        val durationMillis = PREMIUM_PASS_DAYS * MILLIS_PER_DAY
        // Extends from the later of now and the current expiry, so passes stack. With 10 days
        // left, the new expiry is 10 + 30 = 40 days out; after expiry it counts 30 days from now.
        val baseline = maxOf(System.currentTimeMillis(), prefs.premiumUntilMillis)
        val nextUntil = baseline + durationMillis
        applyPremiumSnapshot("premium", nextUntil, computeRemainingDays(nextUntil), "manual")
    }

    fun setStatusMessage(message: String) {
        _uiState.update { it.copy(statusMessage = message) }
    }

    /**
     * Accepts only KR, CN and EN, after trimming and upper-casing. " en " is stored as "EN";
     * anything else is ignored with no change.
     */
    fun setLanguage(languageCode: String) {
        val normalized = languageCode.trim().uppercase()
        // A new set is built on each call; an unknown code returns before prefs or the state are
        // touched.
        if (normalized !in setOf("KR", "CN", "EN")) {
            return
        }
        prefs.languageCode = normalized
        _uiState.update { it.copy(languageCode = normalized) }
    }

    /**
     * Entry point for other parts of the app. Multi-line text is split into one log entry per
     * line.
     */
    fun logDebug(level: String, message: String) {
        appendLogLines(level, message)
    }

    /**
     * Clears only the in-memory list shown on screen.
     */
    fun clearDebugLog() {
        _uiState.update { it.copy(debugLogLines = emptyList()) }
    }

    /**
     * Runs only from Connected and only when no check is in progress. The state drops to
     * Connecting while the check runs. The check then either restores Connected or stops the
     * session and shows Error.
     */
    fun recheckConnectivity() {
        if (awaitingConnectionVerification) {
            return
        }
        if (_uiState.value.connectionState != ConnectionState.Connected) {
            return
        }
        // Set before the state change, so a CONNECTED report arriving meanwhile does not start a
        // second verification.
        awaitingConnectionVerification = true
        applyConnectionState(
            mappedState = ConnectionState.Connecting,
            status = "Verifying connection...",
            verificationFailed = false
        )
        startConnectivityVerification()
    }

    /**
     * Restarts the free timer at now + 5 minutes. The new end replaces any remaining time instead
     * of adding to it: with 2 minutes left, the end is still 5 minutes from now.
     */
    fun grantAdReward() {
        val context = getApplication<Application>()
        val now = System.currentTimeMillis()
        
        // Stop current timer if any
        TimerService.stop(context)
        
        // Grant 5 minutes
        val newEndTime = now + (FREE_SESSION_MINUTES * 60 * 1000)
        // Both stored fields are written before the service starts, so a sticky restart of
        // TimerService without an intent resumes from this end time.
        prefs.timerEndAtMillis = newEndTime
        prefs.timerMinutes = FREE_SESSION_MINUTES
        
        _uiState.update {
            it.copy(
                timerMinutes = FREE_SESSION_MINUTES,
                timerEndAtMillis = newEndTime,
                statusMessage = "Ad reward granted! 5 minutes free usage added."
            )
        }
        
        // TimerService counts down to newEndTime. When it passes, it broadcasts
        // ACTION_TIMER_EXPIRED and sends the OpenVPN stop action.
        TimerService.start(context, newEndTime)
        appendLog("I", "Ad reward granted: 5 minutes added to session")
    }

    /**
     * Fetches plan and expiry from the server and applies them through applyPremiumSnapshot.
     * Failures are only logged and leave the premium state unchanged; reason labels the log lines
     * and the snapshot source.
     */
    private fun refreshProfile(reason: String) {
        // Checks the stored flag, so a refresh queued after a logout does nothing.
        if (!prefs.isLoggedIn) return
        val state = _uiState.value
        val controlBaseUrl = normalizedControlBaseUrl(state.apiBaseUrl)
        viewModelScope.launch {
            val token = ensureValidToken(state).getOrElse {
                appendLog("E", "Profile fetch failed ($reason): ${it.message}")
                return@launch
            }
            val username = prefs.lastUsername.ifBlank { state.username }
            if (username.isBlank()) {
                appendLog("E", "Profile fetch failed ($reason): username missing")
                return@launch
            }
            // The request URL is built by the same helper the client uses, so the log matches the
            // real request.
            appendLog(
                "I",
                "ME_REQUEST url=${apiClient.buildMeUrl(controlBaseUrl, username, token)} " +
                    "username=${username} token=<redacted>"
            )
            // Uses the normalised base URL computed before launch, even if the URL changes
            // meanwhile.
            apiClient.fetchProfile(controlBaseUrl, username, token)
                .onSuccess { profile ->
                    appendLog(
                        "I",
                        "ME_RESPONSE plan=${profile.plan} " +
                            "expiresAt=${profile.expiresAt} " +
                            "remainingDays=${profile.remainingDays}"
                    )
                    applyPremiumSnapshot(
                        plan = profile.plan,
                        expiresAtMillis = profile.expiresAt,
                        remainingDays = profile.remainingDays,
                        source = reason,
                    )
                }.onFailure {
                    appendLog("E", "Profile fetch failed ($reason): ${it.message}")
                }
        }
    }

    /**
     * Merges a server or local premium report into prefs and the UI. It decides the premium flag
     * and expiry, resets the free timer to match and stops TimerService for premium.
     */
    private fun applyPremiumSnapshot(
        plan: String?,
        expiresAtMillis: Long,
        remainingDays: Int?,
        source: String,
    ) {
        val now = System.currentTimeMillis()
        // Negative or zero expiry values are treated as "no expiry given".
        val normalizedExpiresAt = if (expiresAtMillis > 0L) expiresAtMillis else 0L
        // The match ignores case and surrounding spaces, so " Premium " counts; a null plan counts
        // as not premium.
        val isPremiumPlan = plan?.trim()?.lowercase().orEmpty() == "premium"
        // A future expiry from the server wins. A "premium" plan without one keeps the stored
        // expiry or grants at least one day from now. Otherwise the result is 0. Example: plan
        // "premium", expiry 0, nothing stored gives now + 86,400,000.
        val effectiveUntil = when {
            normalizedExpiresAt > now -> normalizedExpiresAt
            isPremiumPlan -> maxOf(prefs.premiumUntilMillis, now + MILLIS_PER_DAY)
            else -> 0L
        }
        // Premium also holds for a non-premium plan name if the expiry is still in the future.
        val isPremium = isPremiumPlan || effectiveUntil > now
        // A positive server count is trusted as it is. Otherwise the count is worked out from the
        // effective expiry, and a day-long grant gives ceil(1.0) = 1.
        val resolvedRemainingDays = when {
            remainingDays != null && remainingDays > 0 -> remainingDays
            effectiveUntil > now -> computeRemainingDays(effectiveUntil, now)
            else -> 0
        }

        // Every snapshot clears the running timer end. Free logged-in users get a fresh 5-minute
        // allowance back, while premium users and logged-out users get 0.
        prefs.isPremium = isPremium
        prefs.premiumUntilMillis = if (isPremium) effectiveUntil else 0L
        prefs.timerEndAtMillis = 0L
        // A premium user or a logged-out user gets no allowance (0); a logged-in free user gets
        // FREE_SESSION_MINUTES.
        prefs.timerMinutes = if (isPremium || !prefs.isLoggedIn) 0 else FREE_SESSION_MINUTES

        // Stopping the timer service lets a premium user keep a connection with no end time.
        if (isPremium) {
            TimerService.stop(getApplication())
        }

        // The status text is overwritten only when premium is active; otherwise the current
        // message stays.
        _uiState.update {
            it.copy(
                isPremium = isPremium,
                premiumRemainingDays = resolvedRemainingDays,
                timerEndAtMillis = 0L,
                timerMinutes = if (isPremium || prefs.timerMinutes <= 0) null else prefs.timerMinutes,
                statusMessage = if (isPremium) "Premium active" else it.statusMessage,
            )
        }

        appendLog(
            "I",
            "Premium snapshot ($source): plan=${plan ?: "unknown"} " +
                "expiresAt=${normalizedExpiresAt} effectiveUntil=${effectiveUntil} " +
                "remainingDays=${resolvedRemainingDays} premium=${isPremium}"
        )
    }

    /**
     * valueOf throws for a name that matches no server. That case writes SERVER2 back to prefs and
     * returns it, so later reads succeed.
     */
    private fun readPreferredWireGuardServer(): WireGuardServer {
        return runCatching { WireGuardServer.valueOf(prefs.preferredWireGuardServer) }
            .getOrElse {
                prefs.preferredWireGuardServer = WireGuardServer.SERVER2.name
                WireGuardServer.SERVER2
            }
    }

    /**
     * Rounds partial days up: 1.5 days left gives 2, and one millisecond left gives 1. An expiry
     * at or before now gives 0.
     */
    private fun computeRemainingDays(expiresAtMillis: Long, now: Long = System.currentTimeMillis()): Int {
        if (expiresAtMillis <= now) return 0
        val diff = expiresAtMillis - now
        return ceil(diff / MILLIS_PER_DAY.toDouble()).toInt()
    }

    /**
     * Shared teardown used by the connect methods, logout, disconnect, timer expiry and failed
     * verification. It leaves _uiState's connection state to the caller and only resets the
     * traffic rates shown.
     */
    private fun stopVpnSession(context: Context) {
        connectWatchdogJob?.cancel()
        connectionVerificationJob?.cancel()
        connectionVerificationJob = null
        awaitingConnectionVerification = false
        // Clears the stored reason, so a reason marked just before this call is gone afterwards.
        clearDisconnectReason()
        // After the sampler stops, the process network binding is released, so later sockets use
        // the default network again.
        stopTrafficMonitor(resetRates = true)
        (context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.let { manager ->
                runCatching { manager.bindProcessToNetwork(null) }
            }
        // Stops the countdown before the tunnels go down, so no expiry broadcast follows a manual
        // stop.
        TimerService.stop(context)
        stopWireGuard(context)
        stopOpenVpnService(context)
        // Stored timer and state are reset here. The UI copies are reset by each caller in its own
        // update.
        prefs.timerEndAtMillis = 0L
        prefs.timerMinutes = 0
        prefs.connectionState = ConnectionState.Disconnected
    }

    /**
     * Overwrites the same file in app-private storage on each call and returns it.
     */
    private fun saveOvpnConfig(context: Context, config: String): File {
        val file = File(context.filesDir, "wanderjoy.ovpn")
        file.writeText(config)
        return file
    }

    /**
     * Starts OpenVPNService as a foreground service with the given config, then binds to it for
     * state callbacks. Binding can fail while the service is still starting, so a retry loop is
     * scheduled. Verification starts unless one is already pending.
     */
    private fun startOpenVpnService(context: Context, config: String) {
        val appContext = context.applicationContext
        appendLog("I", "OpenVPN connect() called")
        // Drops a retry loop left over from an earlier start before a new one is scheduled.
        bindRetryJob?.cancel()
        val configuration = OpenVPNConfig(
            name = "WanderJoy",
            configuration = config,
        )
        // Fully qualified activity class name passed to the service under NOTIFICATION_CLASS_KEY.
        val notificationClass = "${appContext.packageName}.MainActivity"
        val intent = Intent(appContext, OpenVPNService::class.java)
            .putExtra("ACTION_KEY", "ACTION_START_KEY")
            .putExtra("CONFIGURATION_KEY", configuration)
            .putExtra("NOTIFICATION_CLASS_KEY", notificationClass)
        // Uses the application context so the start does not depend on an Activity still being
        // alive.
        ContextCompat.startForegroundService(appContext, intent)
        // The probe service reports lifecycle events and crashes by broadcast while OpenVPN runs.
        startOpenVpnProbe(appContext)
        // Bind to the service from the ViewModel.
        bindOpenVpnService(appContext)
        // Retries begin 2.5 s later and stop as soon as onServiceConnected sets vpnService.
        scheduleOpenVpnBindRetry(appContext)
        // Verification runs here regardless of any state callback; handleProtocolState then sees
        // the flag and does not start a second check.
        if (!awaitingConnectionVerification) {
            awaitingConnectionVerification = true
            startConnectivityVerification()
        }
    }

    /**
     * Sends the stop action, stops the probe and releases the binding. Each step runs even when an
     * earlier one fails.
     */
    private fun stopOpenVpnService(context: Context) {
        val appContext = context.applicationContext
        appendLog("I", "OpenVPN disconnect() called")
        bindRetryJob?.cancel()
        bindRetryJob = null
        val intent = Intent(appContext, OpenVPNService::class.java)
            .putExtra("ACTION_KEY", "ACTION_STOP_KEY")
        // A failing startService is swallowed so the probe stop and the unbind still run.
        runCatching { appContext.startService(intent) }
        stopOpenVpnProbe(appContext)
        // Unregisters the state listener before unbinding, so no later callbacks reach this
        // ViewModel.
        unbindOpenVpnService(appContext)
    }

    /**
     * Lazy creation with the application context; the same backend is returned on every later
     * call.
     */
    private fun ensureWireGuardBackend(context: Context): GoBackend {
        return wireGuardBackend ?: GoBackend(context.applicationContext).also {
            wireGuardBackend = it
        }
    }

    /**
     * The anonymous Tunnel only supplies the name "wanderjoy" and logs state changes. It is stored
     * so that every connect and stopWireGuard use the same object.
     */
    private fun ensureWireGuardTunnel(): Tunnel {
        return wireGuardTunnel ?: object : Tunnel {
            override fun getName(): String = "wanderjoy"
            override fun onStateChange(state: Tunnel.State) {
                appendLog("I", "WireGuard state changed: ${state.name}")
            }
        }.also { wireGuardTunnel = it }
    }

    /**
     * Does nothing if no backend or tunnel was ever created. It runs synchronously on the calling
     * thread, and setState DOWN failures are logged, not thrown.
     */
    private fun stopWireGuard(context: Context) {
        val backend = wireGuardBackend ?: return
        val tunnel = wireGuardTunnel ?: return
        // Passing a null config with DOWN only lowers the tunnel.
        runCatching {
            backend.setState(tunnel, Tunnel.State.DOWN, null)
        }.onSuccess {
            appendLog("I", "WireGuard disconnect() called")
        }.onFailure {
            appendLog("E", "WireGuard disconnect failed: ${it.message}")
        }
    }

    /**
     * Tries setState UP three times on the IO dispatcher, with a 1 s pause between tries and none
     * after the third. It returns the first success or the last error.
     */
    private suspend fun setWireGuardStateUpWithRetry(
        backend: GoBackend,
        tunnel: Tunnel,
        config: Config
    ): Result<Tunnel.State> {
        var last: Throwable? = null
        // idx runs 0, 1, 2; the log shows it as 1/3, 2/3 and 3/3.
        repeat(3) { idx ->
            val result = runCatching { withContext(Dispatchers.IO) { backend.setState(tunnel, Tunnel.State.UP, config) } }
            if (result.isSuccess) return result
            last = result.exceptionOrNull()
            appendLog(
                "E",
                "WG setState UP attempt ${idx + 1}/3 failed: ${last?.javaClass?.simpleName}: ${last?.message ?: "unknown"}"
            )
            // No delay after the third failure, so three failures take about 2 s of waiting plus
            // the call times.
            if (idx < 2) delay(1_000)
        }
        // The IllegalStateException fallback applies only if no attempt recorded an error.
        return Result.failure(last ?: IllegalStateException("WireGuard state change failed"))
    }

    /**
     * Accepts three shapes: raw wg-quick text, JSON carrying such text under a config-like key, or
     * JSON with separate interface and peer fields that are assembled into wg-quick text. Every
     * path ends in Config.parse, and runCatching turns any throw into a failed Result.
     */
    private fun parseWireGuardConfig(body: String): Result<Config> = runCatching {
        val raw = body.trim()
        if (raw.isBlank()) throw IllegalStateException("empty response")
        // A body starting with "[" is taken to be a wg-quick section header and handed to
        // Config.parse as text.
        if (raw.startsWith("[")) {
            return@runCatching Config.parse(raw.byteInputStream(Charsets.UTF_8))
        }
        // Anything else must be a JSON object; other text becomes "invalid JSON response".
        val root = try {
            JSONObject(raw)
        } catch (e: JSONException) {
            throw IllegalStateException("invalid JSON response")
        }
        // Candidates are searched in order, root first, so the first match wins when several
        // wrappers carry the same key.
        val jsonCandidates = wireGuardJsonCandidates(root)
        // A text config embedded in JSON takes priority over separate fields.
        val textConfig = jsonCandidates.firstNotNullOfOrNull { json ->
            optStringFrom(json, "config", "wgConfig", "wg_config", "wireguardConfig", "wireguard_config")
        }
        // Empty or missing text falls through to building the config from fields.
        if (!textConfig.isNullOrBlank()) {
            return@runCatching Config.parse(textConfig.trim().byteInputStream(Charsets.UTF_8))
        }
        // Interface fields come from the first nested interface object found. Failing that, they
        // come from the first candidate holding a private key, else from root.
        val wgObj = jsonCandidates.firstNotNullOfOrNull { json ->
            json.optJSONObject("interface")
                ?: json.optJSONObject("wgInterface")
                ?: json.optJSONObject("wg_interface")
        } ?: run {
            // The ?: root fallback means the later key lookups always get a non-null object.
            jsonCandidates.firstOrNull { json ->
                optStringFrom(
                    json,
                    "privateKey",
                    "private_key",
                    "clientPrivateKey",
                    "client_private_key",
                    "privKey",
                    "key"
                )?.isNotBlank() == true
            } ?: root
        }
        // Peer fields use the same search order, and also accept an object under "server".
        val peerObj = jsonCandidates.firstNotNullOfOrNull { json ->
            json.optJSONObject("peer")
                ?: json.optJSONObject("wgPeer")
                ?: json.optJSONObject("wg_peer")
                ?: json.optJSONObject("server")
        } ?: run {
            jsonCandidates.firstOrNull { json ->
                optStringFrom(
                    json,
                    "publicKey",
                    "public_key",
                    "serverPublicKey",
                    "server_public_key",
                    "peerPublicKey",
                    "peer_public_key"
                )?.isNotBlank() == true
            } ?: root
        }

        // The error lists the root key names, sorted, to show what the server sent; values are not
        // included.
        val privateKey = optStringFrom(
            wgObj,
            "privateKey",
            "private_key",
            "clientPrivateKey",
            "client_private_key",
            "privKey",
            "key"
        ) ?: throw IllegalStateException("privateKey missing (keys=${jsonKeysSummary(root)})")
        // May be a string or a JSON array; an array is joined with ", ".
        val address = optCsvFrom(wgObj, "address", "addresses", "interfaceAddress", "interface_address")
            ?: throw IllegalStateException("address missing")
        // Configured DNS servers get public fallback resolvers appended. Without any configured
        // DNS, no DNS line is written.
        val dns = normalizeWireGuardDns(optCsvFrom(wgObj, "dns", "dnsServers", "dns_servers", "dnsServer"))
        // A missing or non-numeric mtu gives null, and the MTU line is then omitted.
        val mtu = optIntFrom(wgObj, "mtu")

        val publicKey = optStringFrom(
            peerObj,
            "publicKey",
            "public_key",
            "serverPublicKey",
            "server_public_key",
            "peerPublicKey",
            "peer_public_key"
        )
            ?: throw IllegalStateException("publicKey missing")
        // Optional; written only when non-blank.
        val presharedKey = optStringFrom(peerObj, "presharedKey", "preshared_key", "psk")
        // A combined "host:port" value takes priority over separate host and port fields.
        var endpoint = optStringFrom(
            peerObj,
            "endpoint",
            "endpointHostPort",
            "endpoint_host_port"
        )
        // Fall back to separate host and port fields when no combined endpoint is given.
        if (endpoint.isNullOrBlank()) {
            val endpointHost = optStringFrom(
                peerObj,
                "endpointHost",
                "endpoint_host",
                "host",
                "server",
                "serverHost"
            )
            // The port may be a JSON number or a string. Host "vpn.example" with port 51820 gives
            // "vpn.example:51820".
            val endpointPort = optPrimitiveStringFrom(peerObj, "endpointPort", "endpoint_port", "port")
            // Both parts are required; a host without a port leaves the endpoint missing.
            if (!endpointHost.isNullOrBlank() && !endpointPort.isNullOrBlank()) endpoint = "$endpointHost:$endpointPort"
        }
        // Checked after both lookups, so the error covers a missing combined value and a missing
        // pair alike.
        if (endpoint.isNullOrBlank()) throw IllegalStateException("endpoint missing")
        // Without allowed IPs, all IPv4 and IPv6 traffic is routed through the tunnel.
        val allowedIps = optCsvFrom(peerObj, "allowedIps", "allowed_ips", "allowedIp", "allowed_ip")
            ?: "0.0.0.0/0, ::/0"
        // Defaults to 25 s. An explicit value of 0 or less drops the PersistentKeepalive line.
        val keepalive = optIntFrom(peerObj, "persistentKeepalive", "persistent_keepalive", "keepalive") ?: 25

        // Builds a wg-quick text so that JSON input goes through the same Config.parse validation
        // as raw text.
        val normalizedConfig = buildString {
            appendLine("[Interface]")
            appendLine("PrivateKey = $privateKey")
            appendLine("Address = $address")
            if (!dns.isNullOrBlank()) appendLine("DNS = $dns")
            // Non-positive MTU values are left out rather than passed to the parser.
            if (mtu != null && mtu > 0) appendLine("MTU = $mtu")
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = $publicKey")
            if (!presharedKey.isNullOrBlank()) appendLine("PresharedKey = $presharedKey")
            appendLine("Endpoint = $endpoint")
            appendLine("AllowedIPs = $allowedIps")
            // Example: keepalive 0 gives no line, and keepalive 15 gives "PersistentKeepalive =
            // 15".
            if (keepalive > 0) appendLine("PersistentKeepalive = $keepalive")
        }
        // Logs the endpoint, addresses and routing, but no key material.
        appendLog(
            "I",
            "WG parsed endpoint=$endpoint address=$address dns=${dns ?: "none"} allowedIps=$allowedIps keepalive=$keepalive"
        )
        // Parse errors from malformed keys or addresses surface as the failure of this Result.
        Config.parse(normalizedConfig.byteInputStream(Charsets.UTF_8))
    }

    private fun normalizeWireGuardDns(dns: String?): String? {
        // Null or blank input stays null, so no fallback resolvers are added on their own.
        if (dns.isNullOrBlank()) return null
        // Splitting on several separators leaves blank pieces between runs such as ", "; these are
        // filtered out.
        val servers = dns
            .split(",", ";", " ")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toMutableList()
        if (servers.isEmpty()) return null
        // Public resolvers are appended after the configured ones as fallbacks.
        val fallback = listOf("1.1.1.1", "8.8.8.8", "1.0.0.1", "8.8.4.4")
        fallback.forEach { addr ->
            if (!servers.contains(addr)) servers.add(addr)
        }
        // Joined with ", ", the form written on the DNS line.
        return servers.joinToString(", ")
    }

    /**
     * Waits up to 15 s for the VPN network, then tries two URLs over that network for two rounds.
     * Any 200–399 code from either URL counts as success. Binding the process is best-effort and
     * is always undone in finally.
     */
    private suspend fun verifyWireGuardConnectivity(context: Context): Result<Unit> = runCatching {
        val appContext = context.applicationContext
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: throw IllegalStateException("network service unavailable")
        // Null here means no VPN network with routes was ready before the timeout.
        val vpnInfo = awaitVpnNetworkReady(cm, timeoutMs = 15_000L)
            ?: throw IllegalStateException("network not ready")
        logVpnLinkProperties(vpnInfo)
        // A throw from the bind counts as not bound; the checks still go through the VPN Network
        // object directly.
        val bound = runCatching { cm.bindProcessToNetwork(vpnInfo.network) }.getOrElse { false }
        appendLog("I", "WG network bound: $bound")
        // This path only logs a failed bind; it is not treated as an error.
        if (!bound) appendLog("I", "WG network bind skipped; using per-network socket checks")
        try {
            val checks = listOf(
                "http://1.1.1.1/cdn-cgi/trace",
                "http://cp.cloudflare.com/generate_204",
            )
            var ok = false
            var lastError = "unknown"
            // Two rounds of both URLs. The inner break leaves only the URL loop, so the ok check
            // below ends the rounds.
            for (roundIndex in 0 until 2) {
                for (url in checks) {
                    appendLog("I", "WG connectivity check: $url (attempt ${roundIndex + 1})")
                    val result = checkConnectivityViaVpnNetwork(vpnInfo.network, url, timeoutSeconds = 6)
                    val err = result.exceptionOrNull()
                    if (err != null) {
                        lastError = err.message ?: "unknown"
                        continue
                    }
                    val code = result.getOrThrow()
                    // Redirects are not followed, so a 3xx answer still proves the request got
                    // through.
                    if (code in 200..399) {
                        ok = true
                        break
                    } else {
                        lastError = "HTTP $code"
                    }
                }
                if (ok) break
                // The 800 ms pause also follows the final failed round, before the failure is
                // thrown.
                delay(800)
            }
            // lastError holds the most recent failure, for example "HTTP 503" or a socket timeout
            // message.
            if (!ok) throw IllegalStateException("internet not reachable ($lastError)")
        } finally {
            // Undone on every exit, including failures and cancellation, so the process does not
            // stay bound to the VPN network.
            runCatching { cm.bindProcessToNetwork(null) }
        }
    }

    /**
     * Diagnostics only. It reads GoBackend statistics by reflection on the IO dispatcher and logs
     * them; any failure is logged as a warning and never propagates.
     */
    private suspend fun logWireGuardStats(backend: GoBackend, tunnel: Tunnel, phase: String) {
        withContext(Dispatchers.IO) {
            runCatching {
                val statisticsObj = backend.getStatistics(tunnel)
                appendLog("I", "WG diag ($phase): statistics type=${statisticsObj.javaClass.name}")
                runCatching {
                    // Lists the no-argument methods whose names look like getters or peer and byte
                    // counters, to show which accessors exist.
                    val summary = statisticsObj.javaClass.methods
                        .filter { it.parameterTypes.isEmpty() }
                        .filter { m ->
                            m.name.startsWith("get") ||
                                m.name.contains("Peer", ignoreCase = true) ||
                                m.name.contains("Rx", ignoreCase = true) ||
                                m.name.contains("Tx", ignoreCase = true)
                        }
                        .map { it.name }
                        .distinct()
                        .sorted()
                        .joinToString(",")
                    appendLog("I", "WG diag ($phase): statistics methods=${summary}")
                }

                // Returns the result of the first method found by exact name. If that call throws,
                // it returns null without trying the remaining names.
                fun callAnyNoArg(target: Any, vararg names: String): Any? {
                    for (name in names) {
                        val m = target.javaClass.methods.firstOrNull { it.name == name && it.parameterTypes.isEmpty() }
                        if (m != null) return runCatching { m.invoke(target) }.getOrNull()
                    }
                    return null
                }

                // Same lookup as callAnyNoArg. Being local, it shadows the class-level
                // invokeFirstNoArg inside this block, so a throwing method ends the search here as
                // well.
                fun invokeFirstNoArg(target: Any, vararg names: String): Any? {
                    for (name in names) {
                        val m = target.javaClass.methods.firstOrNull { it.name == name && it.parameterTypes.isEmpty() }
                            ?: continue
                        return runCatching { m.invoke(target) }.getOrNull()
                    }
                    return null
                }

                // Peers must come back as a Map; any other type is treated as unavailable.
                val peersValue = callAnyNoArg(statisticsObj, "getPeers", "peers") as? Map<*, *>
                if (peersValue == null) {
                    appendLog("W", "WG diag ($phase): peers unavailable")
                    return@runCatching
                }
                var totalRx = 0L
                var totalTx = 0L
                var latestHandshakeMs: Long? = null
                // Sums received and sent bytes over all peers. A value that is missing or not a
                // Number counts as 0.
                for (peerEntry in peersValue.values.filterNotNull()) {
                    val rxRaw = invokeFirstNoArg(peerEntry, "getRxBytes", "rxBytes") as? Number
                    val txRaw = invokeFirstNoArg(peerEntry, "getTxBytes", "txBytes") as? Number
                    totalRx += rxRaw?.toLong() ?: 0L
                    totalTx += txRaw?.toLong() ?: 0L
                    // Tries several accessor names in order; the first one found decides the
                    // result.
                    val handshakeRaw = invokeFirstNoArg(
                        peerEntry,
                        "getLatestHandshakeEpochMillis",
                        "getLastHandshakeTime",
                        "getLatestHandshakeEpochMs",
                    ) as? Number
                    val handshake = handshakeRaw?.toLong()
                    // Keeps the newest handshake stamp among all peers.
                    if (handshake != null && (latestHandshakeMs == null || handshake > latestHandshakeMs)) {
                        latestHandshakeMs = handshake
                    }
                }
                // Age of the newest handshake, clamped to 0 when the stamp lies ahead of the
                // device clock.
                val handshakeDelta = latestHandshakeMs?.let { stamp ->
                    val delta = System.currentTimeMillis() - stamp
                    if (delta < 0) 0L else delta
                }
                appendLog(
                    "I",
                    "WG diag ($phase): peerCount=${peersValue.size} rxBytes=$totalRx txBytes=$totalTx latestHandshakeAgeMs=${handshakeDelta ?: "none"}",
                )
            }.onFailure { err ->
                appendLog("W", "WG diag ($phase) failed: ${err.message}")
            }
        }
    }

    /**
     * Logs handshake, byte counts and endpoint for up to three peers of any statistics object. A
     * null stats logs nothing, and failures are logged instead of thrown.
     */
    internal fun logWireGuardHandshakeSnapshot(stats: Any?, phase: String) {
        if (stats == null) return
        runCatching {
            // Uses the class-level lookup, which moves on to the next name when a call throws.
            val peers = invokeFirstNoArg(stats, "getPeers", "peers") as? Map<*, *>
            if (peers == null) {
                appendLog("I", "WG handshake ($phase): peers unavailable")
                // runCatching is inline, so this return leaves the whole function.
                return
            }
            appendLog("I", "WG handshake ($phase): peerCount=${peers.size}")
            // Only the first three peers are logged
            peers.entries.take(3).forEachIndexed { index, entry ->
                val peer = entry.value ?: return@forEachIndexed
                // Peers with a null value are skipped but still use up their index, so the log can
                // show peer[0] and peer[2] only.
                val handshake = invokeFirstNoArg(
                    peer,
                    "getLatestHandshakeEpochMillis",
                    "latestHandshakeEpochMillis",
                    "getLatestHandshake",
                    "latestHandshake",
                )?.toString() ?: "unknown"
                val rx = invokeFirstNoArg(
                    peer,
                    "getRxBytes",
                    "rxBytes",
                    "getReceivedBytes",
                    "receivedBytes",
                    "totalRx",
                )?.toString() ?: "unknown"
                val tx = invokeFirstNoArg(
                    peer,
                    "getTxBytes",
                    "txBytes",
                    "getTransmittedBytes",
                    "transmittedBytes",
                    "totalTx",
                )?.toString() ?: "unknown"
                // Each value falls back to "unknown" when no accessor is found or its call fails.
                val endpoint = invokeFirstNoArg(peer, "getEndpoint", "endpoint")?.toString() ?: "unknown"
                appendLog("I", "WG peer[$index] handshake=$handshake rx=$rx tx=$tx endpoint=$endpoint")
            }
        }.onFailure { err ->
            appendLog("E", "WG handshake ($phase) failed: ${err.message}")
        }
    }

    /**
     * Looks up public no-argument methods by exact name, in the order given. It returns null when
     * none matches or when every matching call throws. A method that returns null ends the search
     * with null.
     */
    private fun invokeFirstNoArg(target: Any, vararg methodNames: String): Any? {
        for (name in methodNames) {
            // javaClass.methods lists only public methods, including inherited ones.
            val method = target.javaClass.methods.firstOrNull {
                it.name == name && it.parameterTypes.isEmpty()
            }
            if (method != null) {
                // A failing call falls through to the next candidate name
                runCatching { return method.invoke(target) }
            }
        }
        return null
    }

    /**
     * Builds the ordered list of JSON objects that parseWireGuardConfig searches for config
     * fields.
     */
    private fun wireGuardJsonCandidates(root: JSONObject): List<JSONObject> {
        val ordered = LinkedHashSet<JSONObject>()

        fun addObject(json: JSONObject?) {
            if (json != null) ordered.add(json)
        }

        // Insertion order sets the priority: root, then data, result, payload, wg, wireguard and
        // config, then the objects nested in data and result.
        addObject(root)
        addObject(root.optJSONObject("data"))
        addObject(root.optJSONObject("result"))
        addObject(root.optJSONObject("payload"))
        addObject(root.optJSONObject("wg"))
        addObject(root.optJSONObject("wireguard"))
        addObject(root.optJSONObject("config"))

        // Objects nested one level deeper under data and result come last, so a field on an outer
        // wrapper wins.
        val data = root.optJSONObject("data")
        addObject(data?.optJSONObject("config"))
        addObject(data?.optJSONObject("wireguard"))

        val result = root.optJSONObject("result")
        addObject(result?.optJSONObject("config"))
        addObject(result?.optJSONObject("wireguard"))

        return ordered.toList()
    }

    /**
     * Sorted, comma-joined key names, or "none" for null; used only in error text.
     */
    private fun jsonKeysSummary(json: JSONObject?): String {
        if (json == null) return "none"
        val keys = ArrayList<String>()
        val iterator = json.keys()
        while (iterator.hasNext()) {
            keys.add(iterator.next())
        }
        return keys.sorted().joinToString(",")
    }

    /**
     * Returns the first non-blank trimmed value among the keys, checked in order.
     */
    private fun optStringFrom(json: JSONObject?, vararg keys: String): String? {
        if (json == null) return null
        for (key in keys) {
            // optString with a default never throws. Non-string values come back as their text
            // form, so a number such as 51820 becomes "51820".
            val value = json.optString(key, "").trim()
            if (value.isNotBlank()) return value
        }
        return null
    }

    /**
     * Accepts only strings and numbers; nested objects, arrays and booleans are skipped. A number
     * is returned even when it is 0.
     */
    private fun optPrimitiveStringFrom(json: JSONObject?, vararg keys: String): String? {
        if (json == null) return null
        for (key in keys) {
            val raw = json.opt(key)
            when (raw) {
                is String -> {
                    val value = raw.trim()
                    if (value.isNotBlank()) return value
                }

                is Number -> return raw.toString()
            }
        }
        return null
    }

    /**
     * Returns a comma-separated list from either a string or a JSON array.
     */
    private fun optCsvFrom(json: JSONObject?, vararg keys: String): String? {
        if (json == null) return null
        for (key in keys) {
            val raw = json.opt(key)
            when (raw) {
                is String -> {
                    val value = raw.trim()
                    if (value.isNotBlank()) return value
                }

                is JSONArray -> {
                    val items = ArrayList<String>()
                    for (index in 0 until raw.length()) {
                        val value = raw.optString(index, "").trim()
                        if (value.isNotBlank()) items.add(value)
                    }
                    if (items.isNotEmpty()) return items.joinToString(", ")
                }
            }
        }
        return null
    }

    /**
     * Returns the first key that yields an integer.
     */
    private fun optIntFrom(json: JSONObject?, vararg keys: String): Int? {
        if (json == null) return null
        for (key in keys) {
            val raw = json.opt(key)
            when (raw) {
                is Number -> return raw.toInt()
                is String -> {
                    // Strings must parse as a whole Int after trimming; "25" gives 25, while "25s"
                    // moves on to the next key. Numbers are truncated by toInt, so 25.9 gives 25.
                    raw.trim().toIntOrNull()?.let { return it }
                }
            }
        }
        return null
    }

    /**
     * Binds to OpenVPNService and wires the state listener once the binder arrives. Each failure
     * callback nulls both fields, so a later retry can bind again.
     */
    private fun bindOpenVpnService(context: Context) {
        // Returns only when the binding has also delivered its interface; a connection still
        // waiting for its binder is replaced by a new one.
        if (vpnServiceConnection != null && vpnService != null) return

        val appContext = context.applicationContext
        // A fresh connection object is made per call, because unbindService needs the exact
        // instance that was bound.
        vpnServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder) {
                // A live binder ends the retry loop at once.
                bindRetryJob?.cancel()
                bindRetryJob = null
                // Turns the raw binder into the AIDL interface for callback registration and state
                // reads.
                vpnService = IVPNService.Stub.asInterface(service)
                appendLog("I", "OpenVPN service bound")
                // Registration failure is logged, but the binding is kept.
                runCatching {
                    vpnService?.registerCallback(vpnStateListener)
                    appendLog("I", "OpenVPN callback registered")
                }.onFailure {
                    appendLog("E", "OpenVPN callback register failed: ${it.message}")
                }
                // The service is started by the intent in startOpenVpnService, so the binding is
                // used only for callbacks and state.
                appendLog("I", "OpenVPN startVPN() skipped (intent-driven start)")
                runCatching {
                    vpnService?.state
                }.onSuccess { state ->
                    appendLog("I", "OpenVPN service state: ${state?.name ?: "UNKNOWN"}")
                }.onFailure {
                    appendLog("E", "OpenVPN service state error: ${it.message}")
                }
            }

            // Marks a reason, so the next Disconnected or Error log line says the binder was lost.
            override fun onServiceDisconnected(name: ComponentName?) {
                vpnService = null
                vpnServiceConnection = null
                // The Throwable is created only to log a stack trace of this callback, not because
                // an error was thrown.
                markDisconnectReason("service_disconnected", "binder lost")
                appendLog("E", "OpenVPN service disconnected")
                appendLogLines("E", Throwable("OpenVPN service disconnected").stackTraceToString())
            }

            // Both the null-binding and binding-died callbacks reset the fields so that the next
            // retry starts clean.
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
        // false means the system refused the bind. The connection is dropped so the next retry
        // creates a new one.
        if (!bound) {
            vpnServiceConnection = null
            markDisconnectReason("service_bind_failed", null)
            appendLog("E", "OpenVPN service bind failed")
        }
    }

    /**
     * No-op without a binding. Failures in unregister and unbind are ignored, so both fields are
     * always cleared.
     */
    private fun unbindOpenVpnService(context: Context) {
        val connection = vpnServiceConnection ?: return
        // vpnService may already be null here; the call is then skipped.
        runCatching {
            vpnService?.unregisterCallback(vpnStateListener)
        }
        runCatching {
            context.applicationContext.unbindService(connection)
        }
        // Cleared after the unbind, so a later bindOpenVpnService does not return early.
        vpnService = null
        vpnServiceConnection = null
    }

    /**
     * Retries the bind on viewModelScope until the interface arrives or the retry budget runs out.
     * Each schedule replaces the earlier loop.
     */
    private fun scheduleOpenVpnBindRetry(context: Context) {
        bindRetryJob?.cancel()
        bindRetryJob = viewModelScope.launch {
            // Waits first, giving the initial bind 2.5 s to deliver its binder.
            delay(OPENVPN_BIND_RETRY_DELAY_MS)
            var attempt = 0
            // Example: if onServiceConnected fires during the third wait, the loop condition sees
            // vpnService set and stops.
            while (attempt < OPENVPN_BIND_RETRY_MAX && vpnService == null) {
                appendLog("I", "OpenVPN bind retry ${attempt + 1}/$OPENVPN_BIND_RETRY_MAX")
                bindOpenVpnService(context)
                // onServiceConnected runs later on the main thread, so this check usually succeeds
                // only on a following pass.
                if (vpnService != null) return@launch
                attempt += 1
                // No delay after the last attempt, so the "exhausted" line follows at once.
                if (attempt < OPENVPN_BIND_RETRY_MAX) {
                    delay(OPENVPN_BIND_RETRY_DELAY_MS)
                }
            }
            if (vpnService == null) {
                appendLog("E", "OpenVPN bind retry exhausted")
            }
        }
    }

    /**
     * Runs on the main thread for each OpenVPN state report. CONNECTED is accepted directly only
     * when prefs already say Connected and no check is pending; otherwise it starts one
     * verification and shows Connecting. Any other state aborts a pending check and is mapped to a
     * UI state.
     */
    private fun handleProtocolState(state: ProtocolState?) {
        // Recorded before any early return, so the watchdog knows a callback arrived.
        lastProtocolStateAtMillis = System.currentTimeMillis()
        // Any callback, including a failure state, proves the service answered, so the watchdog is
        // no longer needed.
        connectWatchdogJob?.cancel()
        // After a connect timeout, automatic reconnects are stopped until the user reconnects.
        if (requireManualReconnectAfterTimeout &&
            (state == ProtocolState.CONNECTED || state == ProtocolState.CONNECTING)
        ) {
            appendLog("I", "Timeout lock active: ignoring auto reconnect state=${state?.name ?: "UNKNOWN"}")
            runCatching {
                // Tears down the session the service brought back, so the lock holds until the
                // user connects again.
                stopVpnSession(getApplication<Application>())
            }
            _uiState.update {
                it.copy(
                    connectionState = ConnectionState.Disconnected,
                    statusMessage = "Timed out. Tap Connect to reconnect.",
                )
            }
            return
        }
        // A CONNECTED report first needs a passed verification before the UI shows Connected.
        if (state == ProtocolState.CONNECTED) {
            // Example: a repeated CONNECTED after a passed verification is applied directly; the
            // first CONNECTED after a start is not.
            if (prefs.connectionState == ConnectionState.Connected &&
                !awaitingConnectionVerification
            ) {
                appendLog("I", "OpenVPN state: CONNECTED")
                applyConnectionState(ConnectionState.Connected, "Connected", false)
                return
            }
            appendLog("I", "OpenVPN state: CONNECTED (pending verification)")
            // The flag stops a burst of CONNECTED reports from starting parallel checks.
            if (!awaitingConnectionVerification) {
                awaitingConnectionVerification = true
                startConnectivityVerification()
            }
            applyConnectionState(ConnectionState.Connecting, "Verifying connection...", false)
            return
        }
        // A non-CONNECTED state during a check means the tunnel dropped, so the check is cancelled
        // and its result would be stale.
        if (awaitingConnectionVerification) {
            awaitingConnectionVerification = false
            connectionVerificationJob?.cancel()
            connectionVerificationJob = null
        }
        val mapped = mapProtocolState(state)
        val statusMessage = statusMessageForProtocolState(state)
        // The reason is taken only for Disconnected or Error, so it is logged once, with the state
        // that reports the drop.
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
        // Passing false clears any earlier verification flag.
        applyConnectionState(mapped, statusMessage, false)
    }

    /**
     * DISCONNECTING already shows as Disconnected, and NEED_PERMISSION is the only state mapped to
     * Error.
     */
    private fun mapProtocolState(
        state: ProtocolState?
    ): ConnectionState = when (state) {
        ProtocolState.CONNECTED -> ConnectionState.Connected
        ProtocolState.CONNECTING -> ConnectionState.Connecting
        // Treated as already disconnected, so applyConnectionState stops the timer at once.
        ProtocolState.DISCONNECTING -> ConnectionState.Disconnected
        ProtocolState.NEED_PERMISSION -> ConnectionState.Error
        ProtocolState.DISCONNECTED,
        ProtocolState.READY,
        ProtocolState.UNKNOWN,
        null -> ConnectionState.Disconnected
    }

    /**
     * UNKNOWN and null give an empty status text.
     */
    private fun statusMessageForProtocolState(
        state: ProtocolState?
    ): String = when (state) {
        ProtocolState.CONNECTED -> "Connected"
        ProtocolState.CONNECTING -> "Connecting..."
        ProtocolState.DISCONNECTING -> "Disconnecting..."
        ProtocolState.NEED_PERMISSION -> "VPN permission required"
        ProtocolState.READY -> "Ready"
        ProtocolState.DISCONNECTED -> "Disconnected"
        ProtocolState.UNKNOWN,
        null -> ""
    }

    /**
     * Samples the device-wide TrafficStats totals once per second and reports the deltas as
     * per-second rates. These totals cover all interfaces, not only the tunnel.
     */
    private fun startTrafficMonitor() {
        if (trafficMonitorJob != null) return
        // Runs on Default and lives until stopTrafficMonitor cancels the job or viewModelScope
        // ends.
        trafficMonitorJob = viewModelScope.launch(Dispatchers.Default) {
            var previousTx = TrafficStats.getTotalTxBytes()
            var previousRx = TrafficStats.getTotalRxBytes()
            // TrafficStats returns a negative value when totals are unsupported; the rates then
            // show zero and the baseline starts at 0.
            if (previousTx < 0L || previousRx < 0L) {
                updateTrafficRates(0L, 0L)
                previousTx = 0L
                previousRx = 0L
            }

            while (true) {
                delay(1_000L)
                val currentTx = TrafficStats.getTotalTxBytes()
                val currentRx = TrafficStats.getTotalRxBytes()
                if (currentTx >= 0L && currentRx >= 0L) {
                    // A counter that goes backwards would give a negative delta; it shows as 0.
                    // Example: 10,240 B sent in a second shows as 10.0 KB/s.
                    val deltaTx = (currentTx - previousTx).coerceAtLeast(0L)
                    val deltaRx = (currentRx - previousRx).coerceAtLeast(0L)
                    updateTrafficRates(deltaTx, deltaRx)

                    // The baseline moves only after a valid reading.
                    previousTx = currentTx
                    previousRx = currentRx
                } else {
                    // An unsupported reading keeps the old baseline, so the next valid reading
                    // covers the whole gap.
                    updateTrafficRates(0L, 0L)
                }
            }
        }
    }

    /**
     * Cancels the sampler and, when asked, shows zero rates so stale numbers do not remain on
     * screen.
     */
    private fun stopTrafficMonitor(resetRates: Boolean) {
        trafficMonitorJob?.cancel()
        trafficMonitorJob = null
        if (resetRates) {
            updateTrafficRates(0L, 0L)
        }
    }

    /**
     * Called from the sampler, the binder callback and the main thread. _uiState.update retries on
     * contention, so concurrent calls do not lose each other's fields.
     */
    private fun updateTrafficRates(uploadBytesPerSecond: Long, downloadBytesPerSecond: Long) {
        _uiState.update {
            it.copy(
                uploadRate = formatSpeed(uploadBytesPerSecond),
                downloadRate = formatSpeed(downloadBytesPerSecond)
            )
        }
    }

    /**
     * Below 1024 KB/s the value is shown in KB/s with one decimal, otherwise in MB/s. 1536 B/s
     * gives "1.5 KB/s" and 1,572,864 B/s gives "1.5 MB/s".
     */
    private fun formatSpeed(bytesPerSecond: Long): String {
        val kiloBytes = bytesPerSecond.coerceAtLeast(0L) / 1024.0
        return if (kiloBytes < 1024.0) {
            // String.format uses the default locale, so the decimal separator can be a comma.
            String.format("%.1f KB/s", kiloBytes)
        } else {
            String.format("%.1f MB/s", kiloBytes / 1024.0)
        }
    }

    /**
     * Public so the UI can log as well. Each line reads "HH:mm:ss | level | message", using the
     * device's time zone.
     */
    fun appendLog(level: String, message: String) {
        // A new formatter is created per call; SimpleDateFormat instances are not thread-safe, and
        // callers run on several threads.
        val line = "${SimpleDateFormat("HH:mm:ss", Locale.US).format(Date())} | $level | $message"
        // Appending and trimming happen inside one atomic update, so concurrent log calls do not
        // drop each other's lines.
        _uiState.update {
            it.copy(debugLogLines = (it.debugLogLines + line).takeLast(MAX_DEBUG_LOG_LINES))
        }
    }

    /**
     * Splits text so that each line of a stack trace or a multi-line message becomes its own
     * timestamped entry.
     */
    private fun appendLogLines(level: String, message: String) {
        // CRLF is turned into LF first, so Windows-style line endings do not leave a stray "\r" on
        // each line.
        val lines = message.replace("\r\n", "\n").split("\n")
        if (lines.isEmpty()) {
            appendLog(level, message)
            return
        }
        lines.forEach { appendLog(level, it) }
    }

    /**
     * Keeps only the last four characters: "abcd1234" gives "***1234", and a blank token gives
     * "***".
     */
    private fun maskToken(token: String): String =
        if (token.isBlank()) "***" else "***${token.takeLast(4)}"

    /**
     * Overwrites any earlier reason; only the latest one is reported.
     */
    private fun markDisconnectReason(reason: String?, message: String? = null) {
        lastDisconnectReason = reason
        lastDisconnectMessage = message
    }

    /**
     * Called at the start of each connect and by stopVpnSession.
     */
    private fun clearDisconnectReason() {
        lastDisconnectReason = null
        lastDisconnectMessage = null
    }

    // Reports a stalled attempt when OpenVPN sends no state callback before the timeout.
    private fun startConnectWatchdog(attemptAtMillis: Long) {
        // Only one watchdog runs at a time; a new attempt replaces the old timer.
        connectWatchdogJob?.cancel()
        connectWatchdogJob = viewModelScope.launch {
            // Waits the full 20 s before checking; a callback in between cancels this job through
            // handleProtocolState.
            delay(connectWatchdogTimeoutMs)
            val stateNow = _uiState.value.connectionState
            // Fires only if no callback arrived since the attempt began and the UI still shows
            // Connecting.
            if (lastProtocolStateAtMillis < attemptAtMillis &&
                stateNow == ConnectionState.Connecting
            ) {
                appendLog(
                    "E",
                    "No OpenVPN state callback within ${connectWatchdogTimeoutMs / 1000}s"
                )
                // Clears busy and asks for a retry, but leaves the connection state as it is.
                _uiState.update { state ->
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

    /**
     * Returns the stored cause once as log text, then clears it.
     */
    private fun consumeDisconnectReason(): String? {
        val reason = lastDisconnectReason
        val message = lastDisconnectMessage
        // Nothing stored gives null, and the fields stay untouched.
        if (reason.isNullOrBlank() && message.isNullOrBlank()) return null
        lastDisconnectReason = null
        lastDisconnectMessage = null
        val parts = mutableListOf<String>()
        if (!reason.isNullOrBlank()) parts.add("reason=$reason")
        if (!message.isNullOrBlank()) parts.add("message=$message")
        // Reason "service_disconnected" with message "binder lost" gives
        // "reason=service_disconnected, message=binder lost".
        return parts.joinToString(", ")
    }

    /**
     * A start failure is logged and does not stop the OpenVPN start.
     */
    private fun startOpenVpnProbe(context: Context) {
        runCatching { context.startService(Intent(context, OpenVpnProcessProbeService::class.java)) }
            .onSuccess { appendLog("I", "OpenVPN probe service started") }
            .onFailure { appendLog("E", "OpenVPN probe start failed: ${it.message}") }
    }

    /**
     * Uses stopService, so the probe's onDestroy reports the stop.
     */
    private fun stopOpenVpnProbe(context: Context) {
        runCatching { context.stopService(Intent(context, OpenVpnProcessProbeService::class.java)) }
            .onSuccess { appendLog("I", "OpenVPN probe service stopped") }
            .onFailure { appendLog("E", "OpenVPN probe stop failed: ${it.message}") }
    }

    /**
     * Returns the stored token if it is set and not expired, where expiry 0 means no expiry.
     * Otherwise it logs in again with stored credentials, falling back to those in state, and
     * stores the new token the way login does.
     */
    private suspend fun ensureValidToken(state: VpnUiState): Result<String> {
        val baseUrl = normalizedControlBaseUrl(state.apiBaseUrl)
        val existingToken = prefs.authToken
        val expMillis = prefs.authTokenExpMillis
        val nowMs = System.currentTimeMillis()
        // Example: a token with expiry 0 is always reused; one with an expiry of 5,000 at time
        // 6,000 triggers a new login.
        if (!existingToken.isNullOrBlank() && (expMillis == 0L || expMillis > nowMs)) {
            return Result.success(existingToken)
        }
        appendLog(
            "I",
            "Auth token ${if (existingToken.isNullOrBlank()) "missing" else "expired"}, refreshing session"
        )
        // Overwritten later by the caller's own status once it continues.
        _uiState.update { it.copy(statusMessage = "Refreshing session...") }
        // Stored credentials win; the ones in the state are used only when the stored ones are
        // blank.
        val username = prefs.lastUsername.ifBlank { state.username }
        val password = prefs.lastPassword.ifBlank { state.password }
        if (username.isNullOrBlank() || password.isNullOrBlank()) {
            return Result.failure(IllegalStateException("Login required"))
        }
        val loginResult = apiClient.login(baseUrl, username, password)
        if (loginResult.isFailure) {
            // Safe because isFailure guarantees an exception is present.
            return Result.failure(loginResult.exceptionOrNull()!!)
        }
        val auth = loginResult.getOrThrow()
        // A successful login without a token throws IllegalStateException here instead of
        // returning a failure, so callers see it as an exception.
        val token = auth.token ?: error("Login token missing")
        prefs.isLoggedIn = true
        prefs.lastUsername = username
        prefs.lastPassword = password
        prefs.authToken = token
        prefs.authTokenExpMillis = auth.expMillis ?: 0L
        prefs.timerEndAtMillis = 0L
        // A refresh also resets the free allowance to 5 minutes and clears any timer end, like a
        // fresh login.
        prefs.timerMinutes = if (prefs.isPremium) 0 else FREE_SESSION_MINUTES
        _uiState.update {
            it.copy(
                username = username,
                isLoggedIn = true,
                timerEndAtMillis = 0L,
                timerMinutes = if (prefs.isPremium) null else FREE_SESSION_MINUTES
            )
        }
        return Result.success(token)
    }

    /**
     * Uses FREE_SESSION_MINUTES when minutes is 0 or less. The number is placed in front of a
     * fixed message, the same text that TimerService uses.
     */
    private fun timeoutMessage(minutes: Int): String {
        val displayMinutes = if (minutes <= 0) FREE_SESSION_MINUTES else minutes
        return "${displayMinutes}분이 종료되었습니다. 다시 연결하려면 버튼을 누르세요"
    }

    /**
     * Applies a connection state to prefs, the timer and the UI in a new coroutine, so it takes
     * effect after the caller returns. A null verificationFailed keeps the previous flag.
     */
    private fun applyConnectionState(
        mappedState: ConnectionState,
        status: String,
        verificationFailed: Boolean?
    ) {
        // The Application context outlives the coroutine, which is why TimerService is started and
        // stopped with it.
        val context = getApplication<Application>()
        // Calls made in quick succession run in order on the main dispatcher, so the last call's
        // state wins.
        viewModelScope.launch {
            appendLog("I", "UI state: state=${mappedState.name} status=$status")
            val nowMs = System.currentTimeMillis()
            // Premium means 0, and no timer is started on connect.
            val maxMinutes = if (prefs.isPremium) 0 else FREE_SESSION_MINUTES
            var endAtMillis = prefs.timerEndAtMillis
            // Only Connected on the free plan touches the timer; Connecting leaves it as it is.
            if (mappedState == ConnectionState.Connected && maxMinutes > 0) {
                // A timer end still in the future is kept. With nowMs 1,000,000 and no timer, the
                // end becomes 1,300,000; a reconnect at 1,100,000 keeps 1,300,000.
                endAtMillis = if (prefs.timerEndAtMillis > nowMs) {
                    prefs.timerEndAtMillis
                } else {
                    sessionEndAt(nowMs)
                }
                prefs.timerMinutes = maxMinutes
                // TimerService is restarted only when the end changed, so repeated Connected
                // states do not reset the notification.
                if (prefs.timerEndAtMillis != endAtMillis) {
                    prefs.timerEndAtMillis = endAtMillis
                    runCatching { TimerService.start(context, endAtMillis) }
                        .onFailure { error ->
                            _uiState.update {
                                it.copy(statusMessage = "Timer service failed: ${error.message}")
                            }
                        }
                }
            } else if (mappedState == ConnectionState.Disconnected ||
                mappedState == ConnectionState.Error
            ) {
                // Any drop or failure stops the countdown and clears both stored timer fields.
                TimerService.stop(context)
                prefs.timerEndAtMillis = 0L
                prefs.timerMinutes = 0
                endAtMillis = 0L
            }
            // Stored, so normalizeConnectionState can correct a stale value on the next start.
            prefs.connectionState = mappedState
            // The UI timer is read back from prefs after the changes above; 0 becomes null.
            _uiState.update { current ->
                val effectiveTimerMinutes = prefs.timerMinutes.takeIf { it > 0 }
                current.copy(
                    connectionState = mappedState,
                    statusMessage = status,
                    timerEndAtMillis = endAtMillis,
                    timerMinutes = effectiveTimerMinutes,
                    isBusy = false,
                    verificationFailed = verificationFailed ?: current.verificationFailed
                )
            }
            // Rates are sampled only while Connected and reset to zero otherwise.
            if (mappedState == ConnectionState.Connected) {
                startTrafficMonitor()
            } else {
                stopTrafficMonitor(resetRates = true)
            }
        }
    }

    /**
     * Verification for the OpenVPN path. Internal success shows Connected, followed by external
     * and diagnostic checks that can only add an "external verify failed" note. A missing network
     * or an internal failure stops the session and shows Error.
     */
    private fun startConnectivityVerification() {
        // Replaces any running check so that only one result is ever applied.
        connectionVerificationJob?.cancel()
        connectionVerificationJob = viewModelScope.launch {
            val context = getApplication<Application>()
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            // Clearing the flag before stopVpnSession keeps a later CONNECTED report from being
            // ignored.
            if (connectivityManager == null) {
                awaitingConnectionVerification = false
                appendLog("E", "ConnectivityManager unavailable")
                stopVpnSession(context)
                applyConnectionState(ConnectionState.Error, "VPN connect failed (network service unavailable)", verificationFailed = true)
                return@launch
            }

            // Waits up to 30 s. The result pairs the network with the link properties seen when it
            // became ready.
            val vpnNetworkInfo = awaitVpnNetworkReady(connectivityManager, timeoutMs = VPN_NETWORK_WAIT_MS)
            if (vpnNetworkInfo == null) {
                awaitingConnectionVerification = false
                appendLog("E", "VPN network not ready within 30s")
                stopVpnSession(context)
                applyConnectionState(ConnectionState.Error, "VPN connect failed (network not ready)", verificationFailed = true)
                return@launch
            }

            logVpnLinkProperties(vpnNetworkInfo)
            appendLog("I", "Waiting for VPN network attach...")

            // One second between the network becoming ready and the first check.
            delay(1_000)

            // Tries every URL once per attempt; succeeds on the first 2xx response, otherwise reports the last error.
            suspend fun runChecks(
                urls: List<String>,
                attempts: Int,
                timeoutSeconds: Int,
                delayMs: Long,
                label: String,
            ): Pair<Boolean, String?> {
                var lastError: String? = null
                for (attempt in 1..attempts) {
                    for (url in urls) {
                        appendLog("I", "$label check: $url (attempt $attempt)")
                        // Here only 200–299 counts as success, unlike the 200–399 range of the
                        // WireGuard check. A redirect is recorded as "HTTP 3xx".
                        checkConnectivityViaVpnNetwork(vpnNetworkInfo.network, url, timeoutSeconds.toLong()).fold(
                            onSuccess = { code ->
                                if (code in 200..299) {
                                    return true to null
                                }
                                lastError = "HTTP $code"
                            },
                            onFailure = { error ->
                                lastError = error.message ?: "unknown"
                            },
                        )
                    }
                    // No pause after the last attempt, so a failed run returns at once.
                    if (attempt < attempts) {
                        delay(delayMs)
                    }
                }
                return false to lastError
            }

            // Health URL on the tunnel-side address, using the control URL's port.
            val internalUrl = buildInternalHealthUrl()
            val externalUrls = listOf(
                "http://cp.cloudflare.com/generate_204",
                "https://www.google.com/generate_204",
            )

            // A failed bind is only logged; the checks go through the Network object regardless.
            val bound = connectivityManager.bindProcessToNetwork(vpnNetworkInfo.network)
            appendLog("I", "VPN network bound: $bound")
            if (!bound) {
                appendLog("E", "VPN network bind failed")
            }

            var internalOk = false
            var externalOk = false
            var internalLastError: String? = null
            var externalLastError: String? = null
            // The binding is undone in finally, even when the coroutine is cancelled mid-check.
            try {
                // Three tries with a 30 s timeout each and 1.5 s pauses can take up to about 93 s
                // in the worst case.
                val internalResult = runChecks(
                    urls = listOf(internalUrl),
                    attempts = 3,
                    timeoutSeconds = 30,
                    delayMs = 1_500,
                    label = "VPN internal",
                )
                internalOk = internalResult.first
                internalLastError = internalResult.second

                if (internalOk) {
                    appendLog("I", "VPN internal connectivity verified")
                    // Connected is shown as soon as the internal check passes; the external checks
                    // below cannot undo it.
                    applyConnectionState(ConnectionState.Connected, "Connected", verificationFailed = false)
                    // Two rounds over two URLs with 15 s timeouts and a 1.2 s pause can take about
                    // 61 s at worst.
                    val externalResult = runChecks(
                        urls = externalUrls,
                        attempts = 2,
                        timeoutSeconds = 15,
                        delayMs = 1_200,
                        label = "VPN external",
                    )
                    externalOk = externalResult.first
                    externalLastError = externalResult.second
                    // Runs while still bound, so the public IP and trace reflect traffic over the
                    // VPN network.
                    logExternalDiagnostics(vpnNetworkInfo.network)
                }
            } finally {
                // Released before the unbound diagnostics, so those use the default network for
                // comparison.
                connectivityManager.bindProcessToNetwork(null)
            }

            if (internalOk) {
                // Logs the public IP and reachability without the binding, after the VPN
                // diagnostics.
                logDefaultNetworkDiagnostics()
            }

            // Cleared before the result is applied, so a later CONNECTED report is accepted
            // directly.
            awaitingConnectionVerification = false
            // A failed internal check tears down the session and reports Error with the flag set.
            if (!internalOk) {
                appendLog("E", "VPN internal check failed: ${internalLastError ?: "unknown"}")
                stopVpnSession(context)
                applyConnectionState(ConnectionState.Error, "VPN connect failed (internal check)", verificationFailed = true)
                return@launch
            }

            if (externalOk) {
                appendLog("I", "VPN external connectivity verified")
            } else {
                appendLog("E", "VPN external check failed: ${externalLastError ?: "unknown"}")
                // The tunnel stays Connected; only the status text and the flag mark that external
                // sites were not reached.
                applyConnectionState(ConnectionState.Connected, "Connected (external verify failed)", verificationFailed = true)
            }
        }
    }

    /**
     * Polls every 500 ms for the first network with VPN transport. Ready means routes and DNS are
     * present, or routes and addresses are present with DNS still missing. Returns null when the
     * deadline passes.
     */
    private suspend fun awaitVpnNetworkReady(
        connectivityManager: ConnectivityManager,
        timeoutMs: Long
    ): VpnNetworkInfo? {
        // Deadline based on the wall clock, so a clock change during the wait shifts it.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Takes the first VPN network found; with several VPN networks the choice follows the
            // order of allNetworks.
            val vpnNetwork = connectivityManager.allNetworks.firstOrNull { network ->
                val capabilities = connectivityManager.getNetworkCapabilities(network)
                capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
            }
            if (vpnNetwork == null) {
                logVpnNetworkStatus("VPN network not found")
                delay(500)
                continue
            }
            val linkProps = connectivityManager.getLinkProperties(vpnNetwork)
            if (linkProps == null) {
                logVpnNetworkStatus("VPN link properties empty")
                delay(500)
                continue
            }

            // Snapshots of the three lists decide readiness for this poll only.
            val routesMissing = linkProps.routes.isEmpty()
            val addressesMissing = linkProps.linkAddresses.isEmpty()
            val dnsMissing = linkProps.dnsServers.isEmpty()

            // Routes plus DNS is enough; addresses are not checked on this path.
            if (!routesMissing && !dnsMissing) {
                logVpnNetworkStatus("VPN network ready")
                return VpnNetworkInfo(vpnNetwork, linkProps)
            }

            val missingItems = buildString {
                append("VPN link properties pending:")
                if (routesMissing) append(" routes")
                if (dnsMissing) append(" dns")
            }
            // The log lists what is still missing; logVpnNetworkStatus drops exact repeats.
            logVpnNetworkStatus(missingItems)

            // Fallback acceptance: with routes and addresses present the network is returned even
            // though DNS servers are still missing. The first check above needs only routes
            // and DNS, so addresses are never required there.
            if (!routesMissing && !addressesMissing && dnsMissing) {
                logVpnNetworkStatus("VPN network ready (dns pending)")
                return VpnNetworkInfo(vpnNetwork, linkProps)
            }

            delay(500)
        }
        return null
    }

    /**
     * Logs addresses, route destinations and DNS servers, writing "none" for empty lists.
     */
    private fun logVpnLinkProperties(info: VpnNetworkInfo) {
        val linkProps = info.properties
        // hostAddress can be null, so it is replaced with an empty string before joining.
        val addresses = linkProps.linkAddresses.joinToString { it.address.hostAddress.orEmpty() }
        val routes = linkProps.routes.joinToString { it.destination.toString() }
        val dns = linkProps.dnsServers.joinToString { it.hostAddress.orEmpty() }

        appendLog("I", "VPN IPs: ${addresses.ifBlank { "none" }}")
        appendLog("I", "VPN routes: ${routes.ifBlank { "none" }}")
        appendLog("I", "VPN DNS: ${dns.ifBlank { "none" }}")
    }

    /**
     * Logs a message only when it differs from the previous one.
     */
    private fun logVpnNetworkStatus(message: String) {
        // The last message is never reset, so the same status on a later connect is not logged
        // again.
        if (lastVpnNetworkStatus == message) return
        lastVpnNetworkStatus = message
        appendLog("I", message)
    }

    /**
     * Logs the public IP and trace seen over the VPN network, then site reachability. Results go
     * to the log only and change no state.
     */
    private suspend fun logExternalDiagnostics(vpnNetwork: Network) {
        val ipUrls = listOf(
            "https://api.ipify.org",
            "https://ifconfig.me/ip"
        )
        // Up to 15 s per request, keeping at most 128 characters of the answer.
        val ipResult = fetchTextViaVpnNetwork(vpnNetwork, ipUrls, 15, 128)
        ipResult.exceptionOrNull()?.let { error ->
            appendLog("E", "VPN public IP check failed: ${error.message}")
        } ?: run {
            appendLog("I", "VPN public IP (bound): ${ipResult.getOrThrow().trim()}")
        }

        val traceUrls = listOf(
            "https://www.cloudflare.com/cdn-cgi/trace",
            "https://1.1.1.1/cdn-cgi/trace"
        )
        val traceResult = fetchTextViaVpnNetwork(vpnNetwork, traceUrls, 15, 1024)
        traceResult.exceptionOrNull()?.let { error ->
            appendLog("E", "VPN trace check failed: ${error.message}")
        } ?: run {
            appendLog("I", "VPN trace (bound): ${summarizeTrace(traceResult.getOrThrow())}")
        }

        // Probes the listed sites over the VPN network and logs each status or error.
        logWebsiteReachabilityBound(vpnNetwork)
    }

    /**
     * Same checks as logExternalDiagnostics but over the default network, after the process
     * binding is released.
     */
    private suspend fun logDefaultNetworkDiagnostics() {
        val ipUrls = listOf(
            "https://api.ipify.org",
            "https://ifconfig.me/ip"
        )
        // Errors and results are only logged; nothing here affects the connection state.
        val ipResult = fetchTextDefaultNetwork(ipUrls, 15, 128)
        ipResult.exceptionOrNull()?.let { error ->
            appendLog("E", "Public IP (unbound) check failed: ${error.message}")
        } ?: run {
            appendLog("I", "Public IP (unbound): ${ipResult.getOrThrow().trim()}")
        }

        val traceUrls = listOf(
            "https://www.cloudflare.com/cdn-cgi/trace",
            "https://1.1.1.1/cdn-cgi/trace"
        )
        val traceResult = fetchTextDefaultNetwork(traceUrls, 15, 1024)
        traceResult.exceptionOrNull()?.let { error ->
            appendLog("E", "Trace (unbound) check failed: ${error.message}")
        } ?: run {
            appendLog("I", "Trace (unbound): ${summarizeTrace(traceResult.getOrThrow())}")
        }

        logWebsiteReachabilityUnbound()
    }

    /**
     * Moves the top-level helper of the same name onto the IO dispatcher. The package-qualified
     * call avoids calling this member again.
     */
    private suspend fun fetchTextViaVpnNetwork(
        vpnNetwork: Network,
        urls: List<String>,
        timeoutSeconds: Int,
        maxChars: Int
    ): Result<String> = withContext(Dispatchers.IO) {
        // Argument order differs from this member: the URLs come before the network.
        com.galdatix.wanderjoy.fetchTextViaVpnNetwork(urls, vpnNetwork, timeoutSeconds, maxChars)
    }

    /**
     * IO wrapper for the unbound variant. The qualified name again avoids calling itself.
     */
    private suspend fun fetchTextDefaultNetwork(
        urls: List<String>,
        timeoutSeconds: Int,
        maxChars: Int
    ): Result<String> = withContext(Dispatchers.IO) {
        // Passes timeout and size limit unchanged to the top-level function.
        com.galdatix.wanderjoy.fetchTextDefaultNetwork(urls, timeoutSeconds, maxChars)
    }

    /**
     * Checks each target over the VPN network with a 15 s timeout and logs the status code or
     * error.
     */
    private suspend fun logWebsiteReachabilityBound(vpnNetwork: Network) {
        val targets = listOf(
            "https://www.instagram.com",
            "https://www.google.com/generate_204"
        )
        for (url in targets) {
            val reachability = checkConnectivityViaVpnNetwork(vpnNetwork, url, 15)
            reachability.exceptionOrNull()?.let { error ->
                appendLog("E", "VPN reachability (bound) failed: $url -> ${error.message}")
            } ?: run {
                appendLog("I", "VPN reachability (bound): $url -> HTTP ${reachability.getOrThrow()}")
            }
        }
    }

    /**
     * Same targets as logWebsiteReachabilityBound, through the default network, for comparison in
     * the log.
     */
    private suspend fun logWebsiteReachabilityUnbound() {
        val candidates = listOf(
            "https://www.instagram.com",
            "https://www.google.com/generate_204",
        )
        for (url in candidates) {
            val result = checkConnectivityDefaultNetwork(url, timeoutSeconds = 15L)
            val error = result.exceptionOrNull()
            if (error == null) {
                appendLog("", "Reachability (unbound): $url -> HTTP ${result.getOrNull()}")
            } else {
                appendLog("", "Reachability (unbound) failed: $url -> ${error.message}")
            }
        }
    }

    // Picks the "key=value" lines of the known keys; falls back to the start of the body.
    private fun summarizeTrace(body: String): String {
        val fields = listOf("", "", "", "")
        val lines = body.split("\n")
        val selected = fields.mapNotNull { key -> lines.firstOrNull { it.startsWith("$key=") }?.trim() }
            .filter { it.isNotBlank() }
        if (selected.isEmpty()) {
            // Without any matching line, the first 160 characters of the trimmed body are used.
            return body.trim().take(160)
        }
        return selected.joinToString(", ")
    }

    /**
     * Pairs a VPN network with the link properties seen when it became ready, so later logging and
     * checks use one snapshot.
     */
    private data class VpnNetworkInfo(
        val network: Network,
        val properties: LinkProperties,
    )

    /**
     * Sends a GET through Network.openConnection, so the socket uses the VPN network whether or
     * not the process is bound. It returns the status code, and any error is returned as a failed
     * Result.
     */
    private suspend fun checkConnectivityViaVpnNetwork(
        vpnNetwork: Network,
        url: String,
        timeoutSeconds: Long = 6L,
    ): Result<Int> {
        return withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                val target = URL(url)
                // The connection belongs to the given network even when the process default
                // differs.
                connection = vpnNetwork.openConnection(target) as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = (timeoutSeconds * 1000L).toInt()
                connection.readTimeout = (timeoutSeconds * 1000L).toInt()
                // Redirects are not followed, so a 3xx is reported as it is.
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.connect()
                // Reading responseCode waits for the response headers; the body is never read.
                Result.success(connection.responseCode)
            } catch (t: Throwable) {
                // Catches everything, including timeouts and bad URLs, so callers only see Result
                // values.
                Result.failure(t)
            } finally {
                connection?.disconnect()
            }
        }
    }

    /**
     * Same request as checkConnectivityViaVpnNetwork, but on whatever network the process uses by
     * default.
     */
    private suspend fun checkConnectivityDefaultNetwork(
        url: String,
        timeoutSeconds: Long = 6L,
    ): Result<Int> {
        return withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                val target = URL(url)
                // URL.openConnection follows the process binding, if one is active.
                connection = target.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = (timeoutSeconds * 1000L).toInt()
                connection.readTimeout = (timeoutSeconds * 1000L).toInt()
                connection.instanceFollowRedirects = false
                connection.useCaches = false
                connection.connect()
                Result.success(connection.responseCode)
            } catch (t: Throwable) {
                Result.failure(t)
            } finally {
                connection?.disconnect()
            }
        }
    }

    // Appends the IPv6 pull-filters that the config does not already contain.
    private fun applyOpenVpnOverrides(config: String): String {
        // Lines are compared after trimming, so filters that are already present with indentation
        // count as present.
        val lines = config.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
        val lineSet = lines.toSet()
        val required = listOf(
            "pull-filter ignore \"route-ipv6\"",
            "pull-filter ignore \"ifconfig-ipv6\"",
            "pull-filter ignore \"tun-ipv6\"",
        ).filterNot { it in lineSet }
        // Returns the original text unchanged when all three filters exist.
        if (required.isEmpty()) return config
        appendLog("", "OpenVPN override: IPv6 disabled (pull-filter)")
        // Trailing blank lines are removed before the missing filters are appended, each on its
        // own line.
        val base = config.trimEnd()
        return buildString {
            append(base)
            append('\n')
            required.forEach { append(it).append('\n') }
        }
    }

    private fun buildInternalHealthUrl(): String {
        val defaultUrl = "http://10.8.0.1/health"
        val raw = prefs.apiBaseUrl.trim()
        val withScheme = if (raw.startsWith("http://") || raw.startsWith("https://")) raw else "http://$raw"
        return runCatching {
            // URI reports -1 when no port is written, including for https URLs.
            val port = URI(withScheme).port
            // An unparsable URL also falls back to the default through getOrDefault.
            val portValue = if (port == -1) 80 else port
            if (portValue == 80) defaultUrl else "http://10.8.0.1:$portValue/health"
        }.getOrDefault(defaultUrl)
    }

    /**
     * Returns the control URL that requests use. Local hosts and the tunnel address are rejected,
     * which also rewrites prefs and the UI state to the default. Callers that only want the value
     * still trigger this side effect.
     */
    private fun normalizedControlBaseUrl(input: String): String {
        val raw = input.trim()
        // Blank input returns the default without writing prefs.
        if (raw.isBlank()) return "https://control.example/api"
        val withScheme = if (raw.startsWith("http://") || raw.startsWith("https://")) raw else "http://$raw"
        // A URI that cannot be parsed, or that has no host, gives null and is treated as invalid.
        val host = runCatching { URI(withScheme).host?.lowercase(Locale.ROOT) }.getOrNull()
        val invalid = host == null ||
            host == "localhost" ||
            host == "0.0.0.0" ||
            host == "10.8.0.1" ||
            host.startsWith("127.")
        if (invalid) {
            appendLog("", "Invalid control URL detected ($raw), fallback to default server")
            prefs.apiBaseUrl = "https://control.example/api"
            _uiState.update { it.copy(apiBaseUrl = "https://control.example/api") }
            return "https://control.example/api"
        }
        // Adds "/api" when the URL has no path.
        return normalizeApiBasePath(withScheme.trimEnd(*charArrayOf()))
    }

    /**
     * Runs first in init and rewrites the stored control URL in prefs and the UI state before any
     * request is made.
     */
    private fun migrateBaseUrlIfNeeded() {
        val raw = prefs.apiBaseUrl.trim()
        // A blank stored URL is replaced with the default in both places.
        if (raw.isBlank()) {
            prefs.apiBaseUrl = "https://control.example/api"
            _uiState.update { it.copy(apiBaseUrl = "https://control.example/api") }
            return
        }
        val hostPort = raw.removePrefix("http://").removePrefix("https://").trimEnd(*charArrayOf())
        val isPrivate =
            hostPort.startsWith("") ||
                hostPort == "localhost" ||
                hostPort.startsWith("127.")
        if (isPrivate) {
            prefs.apiBaseUrl = "https://control.example/api"
            _uiState.update { it.copy(apiBaseUrl = "https://control.example/api") }
            return
        }
        val normalized = normalizedControlBaseUrl(raw)
        if (normalized != raw.trimEnd(*charArrayOf())) {
            prefs.apiBaseUrl = normalized
            _uiState.update { it.copy(apiBaseUrl = normalized) }
        }
    }

    // Adds "/api" when the URL has no path.
    private fun normalizeApiBasePath(url: String): String {
        // An unparsable URL is returned unchanged.
        val uri = runCatching { URI(url) }.getOrNull() ?: return url
        val path = (uri.path ?: "").trimEnd(*charArrayOf())
        if (path.isNotEmpty()) return url
        return "$url/api"
    }

    /**
     * Free session end: now + 5 × 60,000 ms, for example 1,000,000 gives 1,300,000.
     */
    private fun sessionEndAt(now: Long): Long {
        return now + FREE_SESSION_MINUTES * 60_000L
    }
}
