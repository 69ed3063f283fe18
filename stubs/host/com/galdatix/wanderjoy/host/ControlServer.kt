// Stand-in for the app's control server (the real one can't be had here): accounts, expiring
// tokens, the profile, a WireGuard config per user and server, and the purchase confirmation,
// which always refuses (it stands for the licence check, so nothing makes a user premium).
// JDK HttpServer on the IPv6 loopback only; the app reaches it as http://[::1]:PORT (the screen's
// server URL), which it normalises to …/api. Routes (the ones ApiClient calls, under /api):
//   POST auth/register, POST auth/login  {username, password} -> {token, expMillis}
//   GET me?username=               -> {plan, expiresAt, remainingDays}
//   GET wireguard?username=&server= -> server2: JSON, server3: wg-quick text
//   POST purchase/confirm          -> always refused
// A refusal is {"error": reason} with a 4xx status. Records live in memory for the run.
// Start: main(port) (0 = any free port) prints the URL; tests use ControlServer(...).start()/stop().
package com.galdatix.wanderjoy.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.wireguard.crypto.KeyPair
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.Base64
import org.json.JSONObject

class ControlServer(
    private val port: Int = 0,
    private val tokenLifetimeMillis: Long = 15 * 60_000L,
) {
    private class Session(val username: String, val expiresAt: Long)
    private class Reply(val code: Int, val body: String, val type: String = "application/json")

    // The default executor handles one exchange at a time, so plain maps are enough.
    private val passwords = HashMap<String, String>()
    private val sessions = HashMap<String, Session>()
    private val clientKeys = HashMap<String, Pair<KeyPair, String>>()
    private val serverKeys = mapOf("server2" to KeyPair(), "server3" to KeyPair())
    private val random = SecureRandom()
    private var http: HttpServer? = null

    val url: String get() = "http://[::1]:${http!!.address.port}"

    fun start(): ControlServer {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("::1"), port), 0)
        server.createContext("/") { exchange ->
            try {
                val reply = runCatching { route(exchange) }.getOrElse { refuse(400, "bad request") }
                val bytes = reply.body.toByteArray(Charsets.UTF_8)
                exchange.responseHeaders.set("Content-Type", "${reply.type}; charset=utf-8")
                exchange.sendResponseHeaders(reply.code, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            } finally {
                exchange.close()
            }
        }
        server.start()
        http = server
        return this
    }

    fun stop() {
        http?.stop(0)
        http = null
    }

    private fun route(exchange: HttpExchange): Reply {
        val path = exchange.requestURI.path.removePrefix("/api")
        val query = exchange.requestURI.rawQuery.orEmpty().split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        return when ("${exchange.requestMethod} $path") {
            "POST /auth/register" -> register(body(exchange))
            "POST /auth/login" -> login(body(exchange))
            "GET /me" -> signedIn(exchange, query["username"]) {
                // Nothing here makes a user premium: every account is on the free plan.
                Reply(200, JSONObject().put("plan", "free").put("expiresAt", 0L).put("remainingDays", 0).toString())
            }
            "GET /wireguard" -> signedIn(exchange, query["username"]) { wireGuardConfig(it, query["server"]) }
            "POST /purchase/confirm" -> signedIn(exchange, body(exchange).optString("username")) {
                refuse(402, "purchase could not be verified")
            }
            else -> refuse(404, "not found")
        }
    }

    private fun register(request: JSONObject): Reply {
        val username = request.optString("username").trim()
        val password = request.optString("password")
        if (username.isBlank() || password.isBlank()) return refuse(400, "username and password required")
        if (passwords.containsKey(username)) return refuse(409, "username already taken")
        passwords[username] = password
        return newSession(username)
    }

    private fun login(request: JSONObject): Reply {
        val username = request.optString("username").trim()
        val known = passwords[username]
        if (known == null || known != request.optString("password")) {
            return refuse(401, "invalid username or password")
        }
        return newSession(username)
    }

    private fun newSession(username: String): Reply {
        val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))
        val expiresAt = System.currentTimeMillis() + tokenLifetimeMillis
        sessions[token] = Session(username, expiresAt)
        return Reply(200, JSONObject().put("token", token).put("expMillis", expiresAt).toString())
    }

    /** Runs [action] for the user whose unexpired Bearer token this is, if it is [username]. */
    private fun signedIn(exchange: HttpExchange, username: String?, action: (String) -> Reply): Reply {
        val token = exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")
        val session = sessions[token] ?: return refuse(401, "invalid token")
        if (session.expiresAt <= System.currentTimeMillis()) {
            sessions.remove(token)
            return refuse(401, "token expired")
        }
        if (session.username != username) return refuse(403, "token does not belong to this user")
        return action(session.username)
    }

    /** One key pair and tunnel address per user and server, kept for the run. */
    private fun wireGuardConfig(username: String, server: String?): Reply {
        val serverKey = serverKeys[server] ?: return refuse(404, "unknown server")
        val (client, address) = clientKeys.getOrPut("$username/$server") {
            KeyPair() to "10.66.${clientKeys.size / 250}.${clientKeys.size % 250 + 2}/32"
        }
        val privateKey = client.privateKey.toBase64()
        val publicKey = serverKey.publicKey.toBase64()
        if (server == "server3") {
            return Reply(
                200,
                "[Interface]\nPrivateKey = $privateKey\nAddress = $address\nDNS = $DNS\n\n" +
                    "[Peer]\nPublicKey = $publicKey\nEndpoint = $ENDPOINT\nAllowedIPs = 0.0.0.0/0, ::/0\n" +
                    "PersistentKeepalive = 25\n",
                "text/plain",
            )
        }
        val json = JSONObject()
            .put("interface", JSONObject().put("privateKey", privateKey).put("address", address).put("dns", DNS))
            .put(
                "peer",
                JSONObject().put("publicKey", publicKey).put("endpoint", ENDPOINT)
                    .put("allowedIps", "0.0.0.0/0, ::/0").put("persistentKeepalive", 25),
            )
        return Reply(200, json.toString())
    }

    private fun body(exchange: HttpExchange): JSONObject =
        JSONObject(exchange.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() })

    private fun refuse(code: Int, message: String) = Reply(code, JSONObject().put("error", message).toString())

    private companion object {
        // Loopback only; nothing listens there, the WireGuard device is a stand-in too.
        const val ENDPOINT = "[::1]:51820"
        const val DNS = "10.66.0.1"
    }
}

fun main(args: Array<String>) {
    val server = ControlServer(args.firstOrNull()?.toInt() ?: 0).start()
    println(server.url)
}
