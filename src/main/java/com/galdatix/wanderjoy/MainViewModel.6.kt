package com.galdatix.wanderjoy

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lanlevio.openvpn.configuration.OpenVPNConfig
import com.lanlevio.openvpn.service.OpenVPNService
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import java.io.File
import kotlin.math.ceil
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = AppPreferences(application)
    private val apiClient = ApiClient()

    private val _uiState = MutableStateFlow(
        VpnUiState(
            apiBaseUrl = normalizeControlBaseUrl(BuildConfig.CONTROL_BASE_URL),
            isLoggedIn = prefs.isLoggedIn,
            username = "",
            password = "",
            isPremium = prefs.premium,
            premiumRemainingDays = computeRemainingDays(prefs.premiumUntilMillis),
            connectionState = prefs.connectionState,
            freeTimerMinutes = prefs.timerMinutes.takeIf { it > 0 },
            freeTimerEndAt = prefs.timerEndAtMillis,
            selectedServer = prefs.preferredWireGuardServer.let {
                // An unknown or stale stored name falls back to SERVER2 rather than failing at
                // startup.
                runCatching { WireGuardServer.valueOf(it) }.getOrDefault(WireGuardServer.SERVER2)
            },
        )
    )

    private var awaitingConnectionVerification = false
    private var bindRetryJob: Job? = null
    private var connectWatchdogJob: Job? = null
    private var connectionVerificationJob: Job? = null
    private var wireGuardBackend: GoBackend? = null
    private var wireGuardTunnel: Tunnel? = null

    private fun refreshProfile(reason: String) {
        if (!prefs.isLoggedIn) return
        val state = _uiState.value
        val controlBaseUrl = normalizedControlBaseUrl(state.apiBaseUrl)
        viewModelScope.launch {
            // The profile call needs a valid token. When one can't be had, it is logged and
            // nothing changes.
            val token = ensureValidToken(state).getOrElse {
                appendLog("E", "Profile fetch failed ($reason): ${it.message}")
                return@launch
            }
            // The stored last username comes before the one typed in the form, which may be blank
            // after a restart.
            val username = prefs.lastUsername.ifBlank { state.username }
            if (username.isBlank()) {
                appendLog("E", "Profile fetch failed ($reason): username missing")
                return@launch
            }
            appendLog(
                "I",
                "ME_REQUEST url=${apiClient.buildMeUrl(controlBaseUrl, username, token)} " +
                    "username=${username} token=<redacted>"
            )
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

    private fun applyPremiumSnapshot(
        plan: String?,
        expiresAtMillis: Long,
        remainingDays: Int?,
        source: String,
    ) {
        val now = System.currentTimeMillis()
        val normalizedExpiresAt = if (expiresAtMillis > 0L) expiresAtMillis else 0L
        val isPremiumPlan = plan?.trim()?.lowercase().orEmpty() == "premium"
        // An expiry still in the future wins. A "premium" plan with no future expiry keeps the
        // stored end, or at least one more day from now. Anything else means no premium.
        val effectiveUntil = when {
            normalizedExpiresAt > now -> normalizedExpiresAt
            isPremiumPlan -> maxOf(prefs.premiumUntilMillis, now + 24L * 60L * 60L * 1000L)
            else -> 0L
        }
        // A "premium" plan counts as premium even when no expiry was sent, so the plan name alone
        // is enough.
        val isPremium = isPremiumPlan || effectiveUntil > now
        val resolvedRemainingDays = when {
            // A positive day count from the server is taken as is. Zero, negative or null falls
            // back to counting down to the effective end.
            remainingDays != null && remainingDays > 0 -> remainingDays
            effectiveUntil > now -> computeRemainingDays(effectiveUntil, now)
            else -> 0
        }

        prefs.premium = isPremium
        // A stale end time is never kept for a non-premium user.
        prefs.premiumUntilMillis = if (isPremium) effectiveUntil else 0L
        prefs.timerEndAtMillis = 0L
        // Any running free timer is cleared here. A logged-in free user gets a fresh 5-minute
        // allowance, while premium users and logged-out users get none.
        prefs.timerMinutes = if (isPremium || !prefs.isLoggedIn) 0 else 5

        // A premium user has no free-time limit, so any running countdown is stopped.
        if (isPremium) {
            TimerService.stop(getApplication())
        }

        _uiState.update {
            it.copy(
                isPremium = isPremium,
                premiumRemainingDays = resolvedRemainingDays,
                freeTimerEndAt = 0L,
                freeTimerMinutes = if (isPremium || prefs.timerMinutes <= 0) null else prefs.timerMinutes,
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
     * Unlike the startup read, this also writes SERVER2 back, so a bad stored value is repaired.
     */
    private fun readPreferredWireGuardServer(): WireGuardServer {
        return runCatching { WireGuardServer.valueOf(prefs.preferredWireGuardServer) }
            .getOrElse {
                prefs.preferredWireGuardServer = WireGuardServer.SERVER2.name
                WireGuardServer.SERVER2
            }
    }

    private fun computeRemainingDays(expiresAtMillis: Long, now: Long = System.currentTimeMillis()): Int {
        if (expiresAtMillis <= now) return 0
        val diff = expiresAtMillis - now
        // Partial days round up, so 25 hours left shows as 2 days and one millisecond left shows
        // as 1.
        return ceil(diff / 86_400_000.0).toInt()
    }

    private fun stopVpnSession(context: Context) {
        // Watchdog and verification jobs are cancelled first, so they can't act on a session being
        // torn down.
        connectWatchdogJob?.cancel()
        connectionVerificationJob?.cancel()
        connectionVerificationJob = null
        awaitingConnectionVerification = false
        clearDisconnectReason()
        stopTrafficMonitor(resetRates = true)
        (context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)
            ?.let { manager ->
                runCatching { manager.bindProcessToNetwork(null) }
            }
        TimerService.stop(context)
        stopWireGuard(context)
        stopOpenVpnService(context)
        // The timer prefs and state are reset last, after every backend is told to stop.
        prefs.timerEndAtMillis = 0L
        prefs.timerMinutes = 0
        prefs.connectionState = ConnectionState.Disconnected
    }

    private fun saveOvpnConfig(context: Context, config: String): File {
        val file = File(context.filesDir, "wanderjoy.ovpn")
        // Each connect replaces the previous config file.
        file.writeText(config)
        return file
    }

    private fun startOpenVpnService(context: Context, config: String) {
        val appContext = context.applicationContext
        appendLog("I", "OpenVPN connect() called")
        // A pending bind retry from an earlier start is dropped before a new one is scheduled.
        bindRetryJob?.cancel()
        val configuration = OpenVPNConfig(
            name = "WanderJoy",
            customOVpnConfiguration = config,
        )
        val notificationClass = "${appContext.packageName}.MainActivity"
        val intent = Intent(appContext, OpenVPNService::class.java)
            .putExtra("ACTION_KEY", "ACTION_START_KEY")
            .putExtra("CONFIGURATION_KEY", configuration)
            .putExtra("NOTIFICATION_CLASS_KEY", notificationClass)
        // A foreground start is used because the VPN service must post a notification while it
        // runs. The notification class names MainActivity in this package.
        ContextCompat.startForegroundService(appContext, intent)
        startOpenVpnProbe(appContext)
        // Bind to the service from the ViewModel.
        bindOpenVpnService(appContext)
        scheduleOpenVpnBindRetry(appContext)
        // The flag ensures only one verification runs, even if start is called again.
        if (!awaitingConnectionVerification) {
            awaitingConnectionVerification = true
            startConnectivityVerification()
        }
    }

    private fun stopOpenVpnService(context: Context) {
        val appContext = context.applicationContext
        appendLog("I", "OpenVPN disconnect() called")
        bindRetryJob?.cancel()
        bindRetryJob = null
        val intent = Intent(appContext, OpenVPNService::class.java)
            .putExtra("ACTION_KEY", "ACTION_STOP_KEY")
        // The stop call may throw if the service can't be started now. It is caught so that
        // unbinding still happens.
        runCatching { appContext.startService(intent) }
        stopOpenVpnProbe(appContext)
        unbindOpenVpnService(appContext)
    }

    private fun ensureWireGuardBackend(context: Context): GoBackend {
        // One backend is created lazily and reused, so the same tunnel can be brought down later.
        return wireGuardBackend ?: GoBackend(context.applicationContext).also {
            wireGuardBackend = it
        }
    }

    private fun ensureWireGuardTunnel(): Tunnel {
        // A single tunnel object is kept, because the backend tracks state per tunnel instance.
        return wireGuardTunnel ?: object : Tunnel {
            override fun getName(): String = "wanderjoy"
            override fun onStateChange(state: Tunnel.State) {
                appendLog("I", "WireGuard state changed: ${state.name}")
            }
        }.also { wireGuardTunnel = it }
    }

    private fun stopWireGuard(context: Context) {
        // If WireGuard was never started, there is nothing to bring down.
        val backend = wireGuardBackend ?: return
        val tunnel = wireGuardTunnel ?: return
        runCatching {
            backend.setState(tunnel, Tunnel.State.DOWN, null)
        }.onSuccess {
            appendLog("I", "WireGuard disconnect() called")
        }.onFailure {
            appendLog("E", "WireGuard disconnect failed: ${it.message}")
        }
    }

}
