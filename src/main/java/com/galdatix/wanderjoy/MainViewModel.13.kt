package com.galdatix.wanderjoy

import android.app.Application
import android.net.LinkProperties
import android.net.Network
import androidx.lifecycle.AndroidViewModel
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = AppPreferences(application)

    private val _uiState = MutableStateFlow(
        VpnUiState(
            baseUrl = "https://control.example/api",
            autoSubscription = AppConfig.AUTO_SUBSCRIPTION,
        )
    )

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
            return body.trim().take(160)
        }
        return selected.joinToString(", ")
    }

    private data class VpnNetworkInfo(
        val network: Network,
        val properties: LinkProperties,
    )

    private suspend fun checkConnectivityViaVpnNetwork(
        vpnNetwork: Network,
        url: String,
        timeoutSeconds: Long = 6L,
    ): Result<Int> {
        return withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                val target = URL(url)
                connection = vpnNetwork.openConnection(target) as HttpURLConnection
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

    private suspend fun checkConnectivityDefaultNetwork(
        url: String,
        timeoutSeconds: Long = 6L,
    ): Result<Int> {
        return withContext(Dispatchers.IO) {
            var connection: HttpURLConnection? = null
            try {
                val target = URL(url)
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
        val lines = config.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
        val lineSet = lines.toSet()
        val required = listOf(
            "pull-filter ignore \"route-ipv6\"",
            "pull-filter ignore \"ifconfig-ipv6\"",
            "pull-filter ignore \"tun-ipv6\"",
        ).filterNot { it in lineSet }
        if (required.isEmpty()) return config
        appendLog("", "OpenVPN override: IPv6 disabled (pull-filter)")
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
            val port = URI(withScheme).port
            val portValue = if (port == -1) 80 else port
            if (portValue == 80) defaultUrl else "http://10.8.0.1:$portValue/health"
        }.getOrDefault(defaultUrl)
    }

    private fun normalizedControlBaseUrl(input: String): String {
        val raw = input.trim()
        if (raw.isBlank()) return "https://control.example/api"
        val withScheme = if (raw.startsWith("http://") || raw.startsWith("https://")) raw else "http://$raw"
        val host = runCatching { URI(withScheme).host?.lowercase(Locale.ROOT) }.getOrNull()
        val invalid = host == null ||
            host == "localhost" ||
            host == "0.0.0.0" ||
            host == "10.8.0.1" ||
            host.startsWith("127.")
        if (invalid) {
            appendLog("", "Invalid control URL detected ($raw), fallback to default server")
            prefs.apiBaseUrl = "https://control.example/api"
            _uiState.update { it.copy(baseUrl = "https://control.example/api") }
            return "https://control.example/api"
        }
        return normalizeApiBasePath(withScheme.trimEnd(*charArrayOf()))
    }

    private fun migrateBaseUrlIfNeeded() {
        val raw = prefs.apiBaseUrl.trim()
        if (raw.isBlank()) {
            prefs.apiBaseUrl = "https://control.example/api"
            _uiState.update { it.copy(baseUrl = "https://control.example/api") }
            return
        }
        val hostPort = raw.removePrefix("http://").removePrefix("https://").trimEnd(*charArrayOf())
        val isPrivate =
            hostPort.startsWith("") ||
                hostPort == "localhost" ||
                hostPort.startsWith("127.")
        if (isPrivate) {
            prefs.apiBaseUrl = "https://control.example/api"
            _uiState.update { it.copy(baseUrl = "https://control.example/api") }
            return
        }
        val normalized = normalizedControlBaseUrl(raw)
        if (normalized != raw.trimEnd(*charArrayOf())) {
            prefs.apiBaseUrl = normalized
            _uiState.update { it.copy(baseUrl = normalized) }
        }
    }

    // Adds "/api" when the URL has no path.
    private fun normalizeApiBasePath(url: String): String {
        val uri = runCatching { URI(url) }.getOrNull() ?: return url
        val path = (uri.path ?: "").trimEnd(*charArrayOf())
        if (path.isNotEmpty()) return url
        return "$url/api"
    }

    private fun sessionEndAt(now: Long): Long {
        return now + 5 * 60_000L
    }
}
