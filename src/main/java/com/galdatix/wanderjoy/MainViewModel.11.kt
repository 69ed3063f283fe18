package com.galdatix.wanderjoy

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private var awaitingConnectionVerification = false
    private var connectionVerificationJob: Job? = null

    /**
     * Verifies a freshly started VPN session: waits for the VPN network, requires the internal
     * health check to pass, then probes external reachability. Internal failure stops the session;
     * external failure keeps it connected but flagged.
     */
    private fun startConnectivityVerification() {
        // Cancelling first keeps a single verification in flight, so an older run cannot overwrite
        // state after a newer one starts.
        connectionVerificationJob?.cancel()
        connectionVerificationJob = viewModelScope.launch {
            val context = getApplication<Application>()
            val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (connectivityManager == null) {
                awaitingConnectionVerification = false
                appendLog("E", "ConnectivityManager unavailable")
                stopVpnSession(context)
                applyConnectionState(ConnectionState.Error, "VPN connect failed (network service unavailable)", verificationFailed = true)
                return@launch
            }

            // Returns null if the VPN network does not appear within 30 s; the session is torn
            // down rather than left half-up.
            val vpnNetworkInfo = awaitVpnNetworkReady(connectivityManager, timeoutMs = 30_000)
            if (vpnNetworkInfo == null) {
                awaitingConnectionVerification = false
                appendLog("E", "VPN network not ready within 30s")
                stopVpnSession(context)
                applyConnectionState(ConnectionState.Error, "VPN connect failed (network not ready)", verificationFailed = true)
                return@launch
            }

            logVpnLinkProperties(vpnNetworkInfo)
            appendLog("I", "Waiting for VPN network attach...")

            // Gives the VPN network a second to attach before the first probe.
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
                        checkConnectivityViaVpnNetwork(vpnNetworkInfo.network, url, timeoutSeconds.toLong()).fold(
                            onSuccess = { code ->
                                if (code in 200..299) {
                                    // The non-local return exits runChecks immediately, so later
                                    // URLs and attempts are skipped once any 2xx arrives.
                                    return true to null
                                }
                                lastError = "HTTP $code"
                            },
                            onFailure = { error ->
                                lastError = error.message ?: "unknown"
                            },
                        )
                    }
                    // No delay after the final round, so a full failure costs attempts - 1 delays,
                    // e.g. 2 × 1.5 s for the internal check.
                    if (attempt < attempts) {
                        delay(delayMs)
                    }
                }
                return false to lastError
            }

            val internalUrl = buildInternalHealthUrl()
            val externalUrls = listOf(
                "http://cp.cloudflare.com/generate_204",
                "https://www.google.com/generate_204",
            )

            // A failed bind is only logged; the checks still run because each probe is aimed at
            // the VPN network explicitly.
            val bound = connectivityManager.bindProcessToNetwork(vpnNetworkInfo.network)
            appendLog("I", "VPN network bound: $bound")
            if (!bound) {
                appendLog("E", "VPN network bind failed")
            }

            var internalOk = false
            var externalOk = false
            var internalLastError: String? = null
            var externalLastError: String? = null
            try {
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
                    // Connected is published as soon as the internal check passes, before external
                    // probes finish, so the UI does not wait up to two rounds of 15 s timeouts.
                    applyConnectionState(ConnectionState.Connected, "Connected", verificationFailed = false)
                    val externalResult = runChecks(
                        urls = externalUrls,
                        attempts = 2,
                        timeoutSeconds = 15,
                        delayMs = 1_200,
                        label = "VPN external",
                    )
                    externalOk = externalResult.first
                    externalLastError = externalResult.second
                    logExternalDiagnostics(vpnNetworkInfo.network)
                }
            } finally {
                // Unbinding in finally returns process traffic to the default network even if a
                // check throws or the job is cancelled.
                connectivityManager.bindProcessToNetwork(null)
            }

            if (internalOk) {
                logDefaultNetworkDiagnostics()
            }

            // Cleared on every path that reaches here, success or failure, before the final state
            // is applied.
            awaitingConnectionVerification = false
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
                // External failure keeps the tunnel up and only marks verification as failed,
                // since internal reachability already succeeded.
                applyConnectionState(ConnectionState.Connected, "Connected (external verify failed)", verificationFailed = true)
            }
        }
    }

}
