/*
 * Fetches text like the default-network fetch, but every connection is opened through the given
 * Network. URLs are tried in order, and the first 2xx response with a non-blank trimmed body wins,
 * cut to maxChars. A non-2xx code, a blank body or a thrown error only moves the loop to the next
 * URL. The final failure carries the last message seen, or "unknown" for an empty list.
 */
package com.galdatix.wanderjoy

import android.net.Network
import java.net.HttpURLConnection
import java.net.URL

@Suppress("BlockingMethodInNonBlockingContext")
suspend fun fetchTextViaVpnNetwork(
    urls: List<String>,
    vpnNetwork: Network,
    timeoutSeconds: Int,
    maxChars: Int,
): Result<String> {
    var lastError: String? = null
    for (url in urls) {
        val result =
            runCatching {
                val connection = vpnNetwork.openConnection(URL(url)) as? HttpURLConnection
                    ?: error("Failed to open connection")
                try {
                    val timeoutMs = timeoutSeconds * 1000
                    connection.connectTimeout = timeoutMs
                    connection.readTimeout = timeoutMs
                    connection.requestMethod = "GET"
                    connection.instanceFollowRedirects = false
                    connection.useCaches = false
                    val code = connection.responseCode
                    // Redirects are not followed, so a 3xx response lands here and counts as a
                    // failure for this URL.
                    if (code !in 200..299) error("HTTP $code")

                    val raw = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val trimmed = raw.trim()
                    if (trimmed.isBlank()) error("Empty response")
                    if (trimmed.length > maxChars) trimmed.take(maxChars) else trimmed
                } finally {
                    connection.disconnect()
                }
            }

        if (result.isSuccess) return result
        lastError = result.exceptionOrNull()?.message ?: "unknown"
    }
    return Result.failure(IllegalStateException(lastError ?: "unknown"))
}
