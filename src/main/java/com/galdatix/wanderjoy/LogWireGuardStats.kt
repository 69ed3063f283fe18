/*
 * Logs WireGuard statistics for a tunnel, tagged with phase, through the backend's one-argument
 * getStatistics method, then passes the result to logWireGuardHandshakeSnapshot. Any exception is
 * caught and logged as an error line.
 */
package com.galdatix.wanderjoy

import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel

suspend fun MainViewModel.logWireGuardStats(
    backend: GoBackend,
    phase: String,
    tunnel: Tunnel,
) {
    runCatching {
        // Looked up by reflection; the backend may not provide a statistics API.
        val statisticsMethod = backend.javaClass.methods
            .firstOrNull { it.name == "getStatistics" && it.parameterTypes.size == 1 }

        if (statisticsMethod == null) {
            appendLog("I", "WG stats ($phase): API unavailable")
            return@runCatching
        }

        val stats = statisticsMethod.invoke(backend, tunnel)
        // The returned object's toString is logged as is. A null result is logged as "null" and is
        // still passed on.
        val summary = stats?.toString() ?: "null"
        appendLog("I", "WG stats ($phase): $summary")
        logWireGuardHandshakeSnapshot(stats, phase)
    }.onFailure { err ->
        appendLog("E", "WG stats ($phase) failed: ${err.message}")
    }
}
