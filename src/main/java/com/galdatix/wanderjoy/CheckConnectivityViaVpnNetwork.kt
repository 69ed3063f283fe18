/*
 * Runs the same status-code probe as the default-network check, but opens the connection through
 * the given Network, so the request is bound to that network. The code or failure comes back as a
 * Result.
 */
package com.galdatix.wanderjoy

import android.net.Network
import java.net.HttpURLConnection
import java.net.URL

@Suppress("BlockingMethodInNonBlockingContext")
suspend fun checkConnectivityViaVpnNetwork(
    url: String,
    vpnNetwork: Network,
    timeoutSeconds: Long,
): Result<Int> {
    return runCatching {
        val connection = vpnNetwork.openConnection(URL(url)) as? HttpURLConnection
            ?: error("Failed to open connection via VPN network")
        try {
            // Converts seconds to milliseconds, for example 5 to 5000, and uses it for both the
            // connect and read timeouts.
            val timeoutMs = (timeoutSeconds * 1000).toInt()
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }
}
