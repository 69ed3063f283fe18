/*
 * Tries each URL in order over the default network and returns the first non-blank UTF-8 body from
 * a 2xx response, trimmed and cut to maxChars. Each URL's failure is caught separately and only
 * its message is kept, so a total failure reports the last message. An empty list yields a failure
 * with "unknown".
 */
package com.galdatix.wanderjoy

import java.net.HttpURLConnection
import java.net.URL

@Suppress("BlockingMethodInNonBlockingContext")
suspend fun fetchTextDefaultNetwork(
    urls: List<String>,
    timeoutSeconds: Int,
    maxChars: Int,
): Result<String> {
    var lastError: String? = null
    for (url in urls) {
        val result =
            runCatching {
                val connection = URL(url).openConnection() as? HttpURLConnection
                    ?: error("Failed to open connection")
                try {
                    val timeoutMs = timeoutSeconds * 1000
                    connection.connectTimeout = timeoutMs
                    connection.readTimeout = timeoutMs
                    connection.requestMethod = "GET"
                    connection.instanceFollowRedirects = false
                    connection.useCaches = false
                    val code = connection.responseCode
                    if (code !in 200..299) error("HTTP $code")

                    val raw = connection.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    val trimmed = raw.trim()
                    if (trimmed.isBlank()) error("Empty response")
                    // With maxChars 10, a 25-character trimmed body returns only its first 10
                    // characters.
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
