package com.galdatix.wanderjoy

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import androidx.lifecycle.AndroidViewModel
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Fails with an exception inside the Result if the connectivity service is missing, the VPN
     * network is not ready within 15 seconds, or no check URL answers.
     */
    private suspend fun verifyWireGuardConnectivity(context: Context): Result<Unit> = runCatching {
        val appContext = context.applicationContext
        val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: throw IllegalStateException("network service unavailable")
        val vpnInfo = awaitVpnNetworkReady(cm, timeoutMs = 15_000L)
            ?: throw IllegalStateException("network not ready")
        logVpnLinkProperties(vpnInfo)
        // Binding can fail or throw; the checks still run because each one targets the VPN network
        // directly rather than relying on the process binding.
        val bound = runCatching { cm.bindProcessToNetwork(vpnInfo.network) }.getOrElse { false }
        appendLog("I", "WG network bound: $bound")
        if (!bound) appendLog("I", "WG network bind skipped; using per-network socket checks")
        try {
            val checks = listOf(
                "http://1.1.1.1/cdn-cgi/trace",
                "http://cp.cloudflare.com/generate_204",
            )
            var ok = false
            var lastError = "unknown"
            // Two rounds over both URLs with an 800 ms pause between rounds; the first 2xx or 3xx
            // response ends both loops, so at most four requests are made.
            for (roundIndex in 0 until 2) {
                for (url in checks) {
                    appendLog("I", "WG connectivity check: $url (attempt ${roundIndex + 1})")
                    val result = checkConnectivityViaVpnNetwork(vpnInfo.network, url, timeoutSeconds = 6)
                    val err = result.exceptionOrNull()
                    if (err != null) {
                        lastError = err.message ?: "unknown"
                        continue
                    }
                    val code = result.getOrThrow()
                    // Any code from 200 through 399 counts as reachable, so a redirect or 204
                    // passes while 4xx and 5xx keep trying.
                    if (code in 200..399) {
                        ok = true
                        break
                    } else {
                        lastError = "HTTP $code"
                    }
                }
                if (ok) break
                kotlinx.coroutines.delay(800)
            }
            // Only the last failure is reported, whether an exception message or "HTTP <code>";
            // earlier errors are overwritten.
            if (!ok) throw IllegalStateException("internet not reachable ($lastError)")
        } finally {
            // Undo the process-wide binding on every exit path, including a thrown failure, so
            // later sockets in the process are not left pinned to the tunnel network.
            runCatching { cm.bindProcessToNetwork(null) }
        }
    }

    private suspend fun logWireGuardStats(backend: GoBackend, tunnel: Tunnel, phase: String) {
        withContext(Dispatchers.IO) {
            runCatching {
                val statisticsObj = backend.getStatistics(tunnel)
                appendLog("I", "WG diag ($phase): statistics type=${statisticsObj.javaClass.name}")
                runCatching {
                    val summary = statisticsObj.javaClass.methods
                        .filter { it.parameterTypes.isEmpty() }
                        .filter { m ->
                            m.name.startsWith("get") ||
                                m.name.contains("Peer", ignoreCase = true) ||
                                m.name.contains("Rx", ignoreCase = true) ||
                                m.name.contains("Tx", ignoreCase = true)
                        }
                        .map { it.name }
                        .distinct()
                        .sorted()
                        .joinToString(",")
                    appendLog("I", "WG diag ($phase): statistics methods=${summary}")
                }

                // Returns after the first name that exists even if invoking it throws, so a
                // failing getter does not fall back to later names; the class-level
                // invokeFirstNoArg does fall back.
                fun callAnyNoArg(target: Any, vararg names: String): Any? {
                    for (name in names) {
                        val m = target.javaClass.methods.firstOrNull { it.name == name && it.parameterTypes.isEmpty() }
                        if (m != null) return runCatching { m.invoke(target) }.getOrNull()
                    }
                    return null
                }

                fun invokeFirstNoArg(target: Any, vararg names: String): Any? {
                    for (name in names) {
                        val m = target.javaClass.methods.firstOrNull { it.name == name && it.parameterTypes.isEmpty() }
                            ?: continue
                        return runCatching { m.invoke(target) }.getOrNull()
                    }
                    return null
                }

                // Peers are read reflectively so any statistics class exposing a no-arg getPeers
                // or peers returning a Map works; anything else is logged as unavailable.
                val peersValue = callAnyNoArg(statisticsObj, "getPeers", "peers") as? Map<*, *>
                if (peersValue == null) {
                    appendLog("W", "WG diag ($phase): peers unavailable")
                    return@runCatching
                }
                var totalRx = 0L
                var totalTx = 0L
                var latestHandshakeMs: Long? = null
                // Missing or non-numeric byte counts add zero, so totals undercount rather than
                // fail when a peer lacks a getter.
                for (peerEntry in peersValue.values) {
                    val rxRaw = invokeFirstNoArg(peerEntry, "getRxBytes", "rxBytes") as? Number
                    val txRaw = invokeFirstNoArg(peerEntry, "getTxBytes", "txBytes") as? Number
                    totalRx += rxRaw?.toLong() ?: 0L
                    totalTx += txRaw?.toLong() ?: 0L
                    val handshakeRaw = invokeFirstNoArg(
                        peerEntry,
                        "getLatestHandshakeEpochMillis",
                        "getLastHandshakeTime",
                        "getLatestHandshakeEpochMs",
                    ) as? Number
                    val handshake = handshakeRaw?.toLong()
                    // Keeps the newest handshake across peers; a peer without any handshake value
                    // is ignored.
                    if (handshake != null && (latestHandshakeMs == null || handshake > latestHandshakeMs)) {
                        latestHandshakeMs = handshake
                    }
                }
                // For example, a newest handshake 3000 ms before now logs
                // latestHandshakeAgeMs=3000; no handshake logs "none".
                val handshakeDelta = latestHandshakeMs?.let { stamp ->
                    val delta = System.currentTimeMillis() - stamp
                    // Clamped to zero so a handshake stamp ahead of the device clock does not log
                    // a negative age.
                    if (delta < 0) 0L else delta
                }
                appendLog(
                    "I",
                    "WG diag ($phase): peerCount=${peersValue.size} rxBytes=$totalRx txBytes=$totalTx latestHandshakeAgeMs=${handshakeDelta ?: "none"}",
                )
            }.onFailure { err ->
                appendLog("W", "WG diag ($phase) failed: ${err.message}")
            }
        }
    }

    /**
     * Logs at most three peers; a null stats object logs nothing and any failure is caught and
     * logged at error level.
     */
    private fun logWireGuardHandshakeSnapshot(stats: Any?, phase: String) {
        if (stats == null) return
        runCatching {
            val peers = invokeFirstNoArg(stats, "getPeers", "peers") as? Map<*, *>
            if (peers == null) {
                appendLog("I", "WG handshake ($phase): peers unavailable")
                return
            }
            appendLog("I", "WG handshake ($phase): peerCount=${peers.size}")
            // Only the first three peers are logged
            peers.entries.take(3).forEachIndexed { index, entry ->
                val peer = entry.value ?: return@forEachIndexed
                val handshake = invokeFirstNoArg(
                    peer,
                    "getLatestHandshakeEpochMillis",
                    "latestHandshakeEpochMillis",
                    "getLatestHandshake",
                    "latestHandshake",
                )?.toString() ?: "unknown"
                val rx = invokeFirstNoArg(
                    peer,
                    "getRxBytes",
                    "rxBytes",
                    "getReceivedBytes",
                    "receivedBytes",
                    "totalRx",
                )?.toString() ?: "unknown"
                val tx = invokeFirstNoArg(
                    peer,
                    "getTxBytes",
                    "txBytes",
                    "getTransmittedBytes",
                    "transmittedBytes",
                    "totalTx",
                )?.toString() ?: "unknown"
                val endpoint = invokeFirstNoArg(peer, "getEndpoint", "endpoint")?.toString() ?: "unknown"
                appendLog("I", "WG peer[$index] handshake=$handshake rx=$rx tx=$tx endpoint=$endpoint")
            }
        }.onFailure { err ->
            appendLog("E", "WG handshake ($phase) failed: ${err.message}")
        }
    }

    /**
     * Tries each name in order and returns the first successful call's result, which may itself be
     * null; returns null only when every candidate is absent or throws.
     */
    private fun invokeFirstNoArg(target: Any, vararg methodNames: String): Any? {
        for (name in methodNames) {
            val method = target.javaClass.methods.firstOrNull {
                it.name == name && it.parameterTypes.isEmpty()
            }
            if (method != null) {
                // A failing call falls through to the next candidate name
                runCatching { return method.invoke(target) }
            }
        }
        return null
    }

    /**
     * Collects likely containers of the WireGuard fields, root first, then known wrappers and
     * their nested config objects; the set keeps insertion order and drops repeats of the same
     * object.
     */
    private fun wireGuardJsonCandidates(root: JSONObject): List<JSONObject> {
        val ordered = LinkedHashSet<JSONObject>()

        fun addObject(json: JSONObject?) {
            if (json != null) ordered.add(json)
        }

        addObject(root)
        addObject(root.optJSONObject("data"))
        addObject(root.optJSONObject("result"))
        addObject(root.optJSONObject("payload"))
        addObject(root.optJSONObject("wg"))
        addObject(root.optJSONObject("wireguard"))
        addObject(root.optJSONObject("config"))

        val data = root.optJSONObject("data")
        addObject(data?.optJSONObject("config"))
        addObject(data?.optJSONObject("wireguard"))

        val result = root.optJSONObject("result")
        addObject(result?.optJSONObject("config"))
        addObject(result?.optJSONObject("wireguard"))

        return ordered.toList()
    }

    /**
     * Keys are sorted so the summary is stable regardless of JSON iteration order; an object with
     * no keys yields an empty string.
     */
    private fun jsonKeysSummary(json: JSONObject?): String {
        if (json == null) return "none"
        val keys = ArrayList<String>()
        val iterator = json.keys()
        while (iterator.hasNext()) {
            keys.add(iterator.next())
        }
        return keys.sorted().joinToString(",")
    }

    private fun optStringFrom(json: JSONObject?, vararg keys: String): String? {
        if (json == null) return null
        for (key in keys) {
            // optString turns non-string values into text, so a number here is accepted; blank or
            // whitespace-only values fall through to the next key.
            val value = json.optString(key, "").trim()
            if (value.isNotBlank()) return value
        }
        return null
    }

    /**
     * Unlike optStringFrom, booleans, objects and arrays are skipped; a number is returned in its
     * default text form, such as 51820.
     */
    private fun optPrimitiveStringFrom(json: JSONObject?, vararg keys: String): String? {
        if (json == null) return null
        for (key in keys) {
            val raw = json.opt(key)
            when (raw) {
                is String -> {
                    val value = raw.trim()
                    if (value.isNotBlank()) return value
                }

                is Number -> return raw.toString()
            }
        }
        return null
    }

    /**
     * An array is joined with ", " after dropping blank items, so ["a", " ", "b"] becomes "a, b";
     * an array with no usable items moves on to the next key.
     */
    private fun optCsvFrom(json: JSONObject?, vararg keys: String): String? {
        if (json == null) return null
        for (key in keys) {
            val raw = json.opt(key)
            when (raw) {
                is String -> {
                    val value = raw.trim()
                    if (value.isNotBlank()) return value
                }

                is JSONArray -> {
                    val items = ArrayList<String>()
                    for (index in 0 until raw.length()) {
                        val value = raw.optString(index, "").trim()
                        if (value.isNotBlank()) items.add(value)
                    }
                    if (items.isNotEmpty()) return items.joinToString(", ")
                }
            }
        }
        return null
    }

    private fun optIntFrom(json: JSONObject?, vararg keys: String): Int? {
        if (json == null) return null
        for (key in keys) {
            val raw = json.opt(key)
            when (raw) {
                is Number -> return raw.toInt()
                is String -> {
                    raw.trim().toIntOrNull()?.let { return it }
                }
            }
        }
        return null
    }

}
