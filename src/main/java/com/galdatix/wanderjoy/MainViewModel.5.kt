package com.galdatix.wanderjoy

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = AppPreferences(application)
    private var awaitingConnectionVerification = false
    private var requireManualReconnectAfterTimeout = false
    private val apiClient: ApiClient
    private val busListener: (String, String) -> Unit
    private val _uiState: MutableStateFlow<VpnUiState>

    override fun onCleared() {
        unbindOpenVpnService(getApplication())
        DebugLogBus.unregister(busListener)
        super.onCleared()
    }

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

    private fun normalizeExpiredTimer() {
        val endAt = prefs.timerEndAtMillis
        if (endAt > 0L && endAt <= System.currentTimeMillis()) {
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

    private fun normalizePremiumState() {
        if (!prefs.isPremium) {
            return
        }
        val premiumUntil = prefs.premiumUntilMillis
        if (premiumUntil > 0L && premiumUntil <= System.currentTimeMillis()) {
            prefs.isPremium = false
            prefs.premiumUntilMillis = 0L
            prefs.timerEndAtMillis = 0L
            prefs.timerMinutes = if (prefs.isLoggedIn) 5 else 0
            _uiState.update {
                it.copy(
                    isPremium = false,
                    remainingDays = 0,
                    statusMessage = "Premium expired",
                    timerEndAtMillis = 0L,
                    timerMinutes = if (prefs.isLoggedIn) 5 else null
                )
            }
        }
    }

    private fun normalizeConnectionState() {
        val manager = getApplication<Application>()
            .getSystemService(ConnectivityManager::class.java) ?: return
        val hasVpn = manager.allNetworks.any { network ->
            val caps = manager.getNetworkCapabilities(network)
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
        if (hasVpn) {
            return
        }
        val isConnecting = prefs.connectionState == ConnectionState.Connecting
        if (isConnecting) {
            prefs.connectionState = ConnectionState.Disconnected
            _uiState.update { it.copy(connectionState = ConnectionState.Disconnected) }
        }
    }

    private fun clearAuthSession() {
        prefs.isLoggedIn = false
        prefs.authToken = null
        prefs.authTokenExpMillis = 0L
        prefs.isPremium = false
        prefs.premiumUntilMillis = 0L
        prefs.timerEndAtMillis = 0L
        prefs.timerMinutes = 0
    }

    fun disconnect(context: Context) {
        markDisconnectReason("user_disconnect")
        stopVpnSession(context)
        _uiState.update {
            it.copy(
                connectionState = ConnectionState.Disconnected,
                statusMessage = "Disconnected",
                timerEndAtMillis = 0L,
                timerMinutes = null,
                showTimer = false,
                verificationFailed = false
            )
        }
    }

    fun onTimerExpired() {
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
                showTimer = false,
                timeoutMessage = timeoutMessage(minutes),
                showTimeoutDialog = true,
                verificationFailed = false
            )
        }
    }

    fun dismissTimeoutDialog() {
        _uiState.update {
            it.copy(timeoutMessage = null, showTimeoutDialog = false)
        }
    }

    fun onPremiumClick() {
        _uiState.update { it.copy(statusMessage = "Purchase not available") }
    }

    fun confirmPurchase(
        purchaseToken: String,
        productId: String,
        onResult: (Boolean) -> Unit
    ) {
        val current = _uiState.value
        viewModelScope.launch {
            val token = ensureValidToken(current)
                .getOrElse { err ->
                    appendLog("E", "Purchase confirm failed: ${err.message}")
                    _uiState.update { it.copy(statusMessage = err.message ?: "Login required") }
                    onResult(false)
                    return@launch
                }
            val username = prefs.lastUsername.takeIf { it.isNotBlank() } ?: current.username
            if (username.isNullOrBlank()) {
                appendLog("E", "Purchase confirm failed: username missing")
                onResult(false)
                return@launch
            }
            appendLog("I", "Purchase confirm request: user=$username productId=$productId")
            val result = apiClient.confirmPurchase(
                current.apiBaseUrl,
                username,
                token,
                productId,
                purchaseToken,
                "android"
            )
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

    fun activatePremiumPass() {
        val durationMillis = 30L * 24L * 60L * 60L * 1000L
        val baseline = maxOf(System.currentTimeMillis(), prefs.premiumUntilMillis)
        val nextUntil = baseline + durationMillis
        applyPremiumSnapshot("premium", nextUntil, computeRemainingDays(nextUntil), "manual")
    }

    fun setStatusMessage(message: String) {
        _uiState.update { it.copy(statusMessage = message) }
    }

    fun setLanguage(languageCode: String) {
        val normalized = languageCode.trim().uppercase()
        if (normalized !in setOf("KR", "CN", "EN")) {
            return
        }
        prefs.languageCode = normalized
        _uiState.update { it.copy(languageCode = normalized) }
    }

    fun logDebug(level: String, message: String) {
        appendLogLines(level, message)
    }

    fun clearDebugLog() {
        _uiState.update { it.copy(debugLog = emptyList()) }
    }

    fun recheckConnectivity() {
        if (awaitingConnectionVerification) {
            return
        }
        if (_uiState.value.connectionState != ConnectionState.Connected) {
            return
        }
        awaitingConnectionVerification = true
        applyConnectionState(
            mappedState = ConnectionState.Connecting,
            status = "Verifying connection...",
            verificationFailed = false
        )
        startConnectivityVerification()
    }

    fun grantAdReward() {
        val context = getApplication<Application>()
        val now = System.currentTimeMillis()
        
        // Stop current timer if any
        TimerService.stop(context)
        
        // Grant 5 minutes
        val newEndTime = now + (5 * 60 * 1000)
        prefs.timerEndAtMillis = newEndTime
        prefs.timerMinutes = 5
        
        _uiState.update {
            it.copy(
                timerMinutes = 5,
                timerEndAtMillis = newEndTime,
                statusMessage = "Ad reward granted! 5 minutes free usage added."
            )
        }
        
        TimerService.start(context, newEndTime)
        appendLog("I", "Ad reward granted: 5 minutes added to session")
    }
}
