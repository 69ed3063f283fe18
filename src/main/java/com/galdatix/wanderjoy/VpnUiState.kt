/*
 * Holds one immutable snapshot of what the VPN screen shows: login and premium status, connection
 * state and messages, traffic rates, debug log lines, timer, timeout dialog, language and
 * preferred WireGuard server.
 */
package com.galdatix.wanderjoy

data class VpnUiState(
    val apiBaseUrl: String,
    val username: String,
    val password: String,
    val isLoggedIn: Boolean,
    val isPremium: Boolean,
    val premiumRemainingDays: Int,
    val connectionState: ConnectionState,
    val statusMessage: String,
    val debugLogLines: List<String>,
    val uploadRate: String,
    val downloadRate: String,
    val timerEndAtMillis: Long,
    val timerMinutes: Int?,
    val isBusy: Boolean,
    val timeoutMessage: String?,
    val showTimeoutDialog: Boolean,
    val verificationFailed: Boolean,
    val languageCode: String,
    val preferredWireGuardServer: WireGuardServer
)
