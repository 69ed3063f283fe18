package com.galdatix.wanderjoy

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class MainViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Tries at most three times, waiting one second between attempts and not after the last. The
     * first success is returned; on failure the last exception is kept.
     */
    private suspend fun setWireGuardStateUpWithRetry(
        backend: GoBackend,
        tunnel: Tunnel,
        config: Config
    ): Result<Tunnel.State> {
        var last: Throwable? = null
        repeat(3) { idx ->
            val result = runCatching { withContext(Dispatchers.IO) { backend.setState(tunnel, Tunnel.State.UP, config) } }
            if (result.isSuccess) return result
            last = result.exceptionOrNull()
            appendLog(
                "E",
                "WG setState UP attempt ${idx + 1}/3 failed: ${last?.javaClass?.simpleName}: ${last?.message ?: "unknown"}"
            )
            if (idx < 2) delay(1_000)
        }
        // The fallback exception applies only if no attempt recorded a throwable.
        return Result.failure(last ?: IllegalStateException("WireGuard state change failed"))
    }

    private fun parseWireGuardConfig(body: String): Result<Config> = runCatching {
        val raw = body.trim()
        if (raw.isBlank()) throw IllegalStateException("empty response")
        // A body starting with "[" is taken as ready wg-quick text and parsed as is, without any
        // JSON handling.
        if (raw.startsWith("[")) {
            return@runCatching Config.parse(raw.byteInputStream(Charsets.UTF_8))
        }
        val root = try {
            JSONObject(raw)
        } catch (e: JSONException) {
            throw IllegalStateException("invalid JSON response")
        }
        val jsonCandidates = wireGuardJsonCandidates(root)
        // A full text config found in any candidate object takes priority over the separate
        // structured fields.
        val textConfig = jsonCandidates.firstNotNullOfOrNull { json ->
            optStringFrom(json, "config", "wgConfig", "wg_config", "wireguardConfig", "wireguard_config")
        }
        if (!textConfig.isNullOrBlank()) {
            return@runCatching Config.parse(textConfig.trim().byteInputStream(Charsets.UTF_8))
        }
        // A nested interface object is preferred; otherwise the first candidate carrying a
        // non-blank private key is used, and root is the last resort.
        val wgObj = jsonCandidates.firstNotNullOfOrNull { json ->
            json.optJSONObject("interface")
                ?: json.optJSONObject("wgInterface")
                ?: json.optJSONObject("wg_interface")
        } ?: run {
            jsonCandidates.firstOrNull { json ->
                optStringFrom(
                    json,
                    "privateKey",
                    "private_key",
                    "clientPrivateKey",
                    "client_private_key",
                    "privKey",
                    "key"
                )?.isNotBlank() == true
            } ?: root
        }
        // Peer lookup follows the same order as the interface: nested object, then the first
        // candidate with a public key, then root.
        val peerObj = jsonCandidates.firstNotNullOfOrNull { json ->
            json.optJSONObject("peer")
                ?: json.optJSONObject("wgPeer")
                ?: json.optJSONObject("wg_peer")
                ?: json.optJSONObject("server")
        } ?: run {
            jsonCandidates.firstOrNull { json ->
                optStringFrom(
                    json,
                    "publicKey",
                    "public_key",
                    "serverPublicKey",
                    "server_public_key",
                    "peerPublicKey",
                    "peer_public_key"
                )?.isNotBlank() == true
            } ?: root
        }

        val privateKey = optStringFrom(
            wgObj,
            "privateKey",
            "private_key",
            "clientPrivateKey",
            "client_private_key",
            "privKey",
            "key"
        ) ?: throw IllegalStateException("privateKey missing (keys=${jsonKeysSummary(root)})")
        val address = optCsvFrom(wgObj, "address", "addresses", "interfaceAddress", "interface_address")
            ?: throw IllegalStateException("address missing")
        val dns = normalizeWireGuardDns(optCsvFrom(wgObj, "dns", "dnsServers", "dns_servers", "dnsServer"))
        val mtu = optIntFrom(wgObj, "mtu")

        val publicKey = optStringFrom(
            peerObj,
            "publicKey",
            "public_key",
            "serverPublicKey",
            "server_public_key",
            "peerPublicKey",
            "peer_public_key"
        )
            ?: throw IllegalStateException("publicKey missing")
        val presharedKey = optStringFrom(peerObj, "presharedKey", "preshared_key", "psk")
        var endpoint = optStringFrom(
            peerObj,
            "endpoint",
            "endpointHostPort",
            "endpoint_host_port"
        )
        // Fall back to separate host and port fields when no combined endpoint is given.
        if (endpoint.isNullOrBlank()) {
            val endpointHost = optStringFrom(
                peerObj,
                "endpointHost",
                "endpoint_host",
                "host",
                "server",
                "serverHost"
            )
            // The port may be a JSON number, so it is read as a primitive string rather than only
            // as a string.
            val endpointPort = optPrimitiveStringFrom(peerObj, "endpointPort", "endpoint_port", "port")
            // For example, host "vpn.host" and port 51820 give "vpn.host:51820". If either part is
            // blank, the endpoint stays empty and the check below fails.
            if (!endpointHost.isNullOrBlank() && !endpointPort.isNullOrBlank()) endpoint = "$endpointHost:$endpointPort"
        }
        if (endpoint.isNullOrBlank()) throw IllegalStateException("endpoint missing")
        val allowedIps = optCsvFrom(peerObj, "allowedIps", "allowed_ips", "allowedIp", "allowed_ip")
            ?: "0.0.0.0/0, ::/0"
        // Defaults to 25 seconds when absent; a zero or negative value drops the line entirely.
        val keepalive = optIntFrom(peerObj, "persistentKeepalive", "persistent_keepalive", "keepalive") ?: 25

        val normalizedConfig = buildString {
            appendLine("[Interface]")
            appendLine("PrivateKey = $privateKey")
            appendLine("Address = $address")
            if (!dns.isNullOrBlank()) appendLine("DNS = $dns")
            // A zero or negative MTU is left out, so the backend default applies.
            if (mtu != null && mtu > 0) appendLine("MTU = $mtu")
            appendLine()
            appendLine("[Peer]")
            appendLine("PublicKey = $publicKey")
            if (!presharedKey.isNullOrBlank()) appendLine("PresharedKey = $presharedKey")
            appendLine("Endpoint = $endpoint")
            appendLine("AllowedIPs = $allowedIps")
            if (keepalive > 0) appendLine("PersistentKeepalive = $keepalive")
        }
        appendLog(
            "I",
            "WG parsed endpoint=$endpoint address=$address dns=${dns ?: "none"} allowedIps=$allowedIps keepalive=$keepalive"
        )
        // Rebuilding the text and parsing it again lets Config validate the assembled fields; any
        // parse error becomes a failed Result through runCatching.
        Config.parse(normalizedConfig.byteInputStream(Charsets.UTF_8))
    }

    private fun normalizeWireGuardDns(dns: String?): String? {
        // No DNS in the response stays null, so fallback resolvers are added only when at least
        // one server is configured.
        if (dns.isNullOrBlank()) return null
        val servers = dns
            .split(",", ";", " ")
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .toMutableList()
        if (servers.isEmpty()) return null
        // Public resolvers are appended after the configured ones as fallbacks.
        val fallback = listOf("1.1.1.1", "8.8.8.8", "1.0.0.1", "8.8.4.4")
        fallback.forEach { addr ->
            if (!servers.contains(addr)) servers.add(addr)
        }
        return servers.joinToString(", ")
    }
}
