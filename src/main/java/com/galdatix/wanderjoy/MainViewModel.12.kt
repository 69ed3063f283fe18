package com.galdatix.wanderjoy

import android.app.Application
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

// This file shows part 11 of 12 of the MainViewModel class. It covers VPN network
// readiness, the logging of VPN and default-network diagnostics, and the fetching of
// text and reachability checks over a chosen network. The members used here that are
// declared in other parts are:
//   fun appendLog(level: String, message: String)
//   private suspend fun logWebsiteReachabilityUnbound()
//   private fun summarizeTrace(body: String): String
//   private suspend fun checkConnectivityViaVpnNetwork(vpnNetwork: Network, url: String, timeoutSeconds: Long): Result<Int>
//   private class VpnNetworkInfo(val network: Network, val properties: LinkProperties)
class MainViewModel(application: Application) : AndroidViewModel(application) {

    private suspend fun awaitVpnNetworkReady(
        connectivityManager: ConnectivityManager,
        timeoutMs: Long
    ): VpnNetworkInfo? {
        // Wall-clock deadline: each pass sleeps 500 ms, so a 5000 ms timeout gives about ten
        // polls. Returns null if no VPN network becomes usable before the deadline, including when
        // timeoutMs is zero or negative.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            // Picks the first network reporting the VPN transport. Networks whose capabilities
            // come back null are skipped.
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

            val routesMissing = linkProps.routes.isEmpty()
            val addressesMissing = linkProps.linkAddresses.isEmpty()
            val dnsMissing = linkProps.dnsServers.isEmpty()

            if (!routesMissing && !dnsMissing) {
                logVpnNetworkStatus("VPN network ready")
                return VpnNetworkInfo(vpnNetwork, linkProps)
            }

            // Addresses are left out of this pending list, so it can read just the prefix when
            // routes and DNS are both present but addresses are missing; the loop then keeps
            // polling.
            val missingItems = buildString {
                append("VPN link properties pending:")
                if (routesMissing) append(" routes")
                if (dnsMissing) append(" dns")
            }
            logVpnNetworkStatus(missingItems)

            // Fallback acceptance: with routes and addresses present the network is returned even
            // though DNS servers are still missing. The first check at line 50 needs only routes
            // and DNS, so addresses are never required there.
            if (!routesMissing && !addressesMissing && dnsMissing) {
                logVpnNetworkStatus("VPN network ready (dns pending)")
                return VpnNetworkInfo(vpnNetwork, linkProps)
            }

            delay(500)
        }
        return null
    }

    private fun logVpnLinkProperties(info: VpnNetworkInfo) {
        val linkProps = info.properties
        // Empty lists join to an empty string, which is logged as "none".
        val addresses = linkProps.linkAddresses.joinToString { it.address.hostAddress.orEmpty() }
        val routes = linkProps.routes.joinToString { it.destination.toString() }
        val dns = linkProps.dnsServers.joinToString { it.hostAddress.orEmpty() }

        appendLog("I", "VPN IPs: ${addresses.ifBlank { "none" }}")
        appendLog("I", "VPN routes: ${routes.ifBlank { "none" }}")
        appendLog("I", "VPN DNS: ${dns.ifBlank { "none" }}")
    }

    private var lastVpnNetworkStatus: String? = null

    private fun logVpnNetworkStatus(message: String) {
        // Repeated identical status messages are dropped, so a poll loop that stays in one state
        // logs only once. A state change, or a return to an earlier message after a different one,
        // logs again.
        if (lastVpnNetworkStatus == message) return
        lastVpnNetworkStatus = message
        appendLog("I", message)
    }

    /**
     * Order is public IP, then trace, then site reachability; each step runs regardless of the
     * previous result.
     */
    private suspend fun logExternalDiagnostics(vpnNetwork: Network) {
        val ipUrls = listOf(
            "https://api.ipify.org",
            "https://ifconfig.me/ip"
        )
        // Fetches from these URLs over the VPN network with a 15-second timeout, keeping up to 128
        // characters; the trace fetch below allows 1024. Failures are logged, not thrown, so later
        // checks still run.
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

        logWebsiteReachabilityBound(vpnNetwork)
    }

    /**
     * Same checks as the VPN diagnostics, but without binding to a network, so the results can be
     * compared with the bound ones.
     */
    private suspend fun logDefaultNetworkDiagnostics() {
        val ipUrls = listOf(
            "https://api.ipify.org",
            "https://ifconfig.me/ip"
        )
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
     * Moves the blocking network work onto the IO dispatcher so callers on the main thread are not
     * blocked.
     */
    private suspend fun fetchTextViaVpnNetwork(
        vpnNetwork: Network,
        urls: List<String>,
        timeoutSeconds: Int,
        maxChars: Int
    ): Result<String> = withContext(Dispatchers.IO) {
        fetchTextViaVpnNetworkOnIo(vpnNetwork, urls, timeoutSeconds, maxChars)
    }

    private suspend fun fetchTextDefaultNetwork(
        urls: List<String>,
        timeoutSeconds: Int,
        maxChars: Int
    ): Result<String> = withContext(Dispatchers.IO) {
        fetchTextDefaultNetworkOnIo(urls, timeoutSeconds, maxChars)
    }

    private suspend fun logWebsiteReachabilityBound(vpnNetwork: Network) {
        val targets = listOf(
            "https://www.instagram.com",
            "https://www.google.com/generate_204"
        )
        // Targets are checked one after another; a failure on one is logged and the loop continues
        // with the next.
        for (url in targets) {
            val reachability = checkConnectivityViaVpnNetwork(vpnNetwork, url, 15)
            reachability.exceptionOrNull()?.let { error ->
                appendLog("E", "VPN reachability (bound) failed: $url -> ${error.message}")
            } ?: run {
                appendLog("I", "VPN reachability (bound): $url -> HTTP ${reachability.getOrThrow()}")
            }
        }
    }
}
