/*
 * Sends one GET to the URL over the default network and returns the HTTP status code, or any
 * thrown exception, wrapped in a Result; the connection is disconnected whether or not the request
 * succeeds.
 */
package com.galdatix.wanderjoy

import java.net.HttpURLConnection
import java.net.URL

@Suppress("BlockingMethodInNonBlockingContext")
suspend fun checkConnectivityDefaultNetwork(
    url: String,
    timeoutSeconds: Long,
): Result<Int> {
    return runCatching {
        val connection = URL(url).openConnection() as? HttpURLConnection
            ?: error("Failed to open connection")
        try {
            val timeoutMs = (timeoutSeconds * 1000).toInt()
            connection.connectTimeout = timeoutMs
            connection.readTimeout = timeoutMs
            connection.requestMethod = "GET"
            connection.instanceFollowRedirects = false
            connection.useCaches = false
            // Reading responseCode sends the request. Redirects are not followed, so a 3xx code is
            // returned as is.
            connection.responseCode
        } finally {
            connection.disconnect()
        }
    }
}
