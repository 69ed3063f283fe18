package com.galdatix.wanderjoy

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** A session from log in or create account; expMillis is the token's epoch expiry. */
data class AuthResult(val token: String?, val expMillis: Long?)

/** The account's plan as the server records it (profile and purchase confirmation). */
data class ProfileResult(val plan: String?, val expiresAt: Long, val remainingDays: Int?)

/** A config download as received; errorMessage is the server's reason when it refused. */
data class VpnConfigResponse(
    val statusCode: Int,
    val body: String,
    val requestUrl: String,
    val isSuccessful: Boolean,
    val errorMessage: String?,
)

/**
 * Talks to the control server under its normalised base URL (…/api):
 * POST auth/login, POST auth/register, GET me, GET wireguard, POST purchase/confirm.
 * Signed-in calls send the token as a Bearer header. Every call runs on the IO dispatcher, and a
 * refusal fails with the server's "error" text as its message.
 */
class ApiClient {
    suspend fun login(baseUrl: String, username: String, password: String): Result<AuthResult> =
        auth("$baseUrl/auth/login", username, password)

    suspend fun register(baseUrl: String, username: String, password: String): Result<AuthResult> =
        auth("$baseUrl/auth/register", username, password)

    /** The token goes in the header, never in the URL, so the URL can be logged. */
    @Suppress("UNUSED_PARAMETER")
    fun buildMeUrl(baseUrl: String, username: String, token: String): String =
        "$baseUrl/me?username=${encode(username)}"

    suspend fun fetchProfile(baseUrl: String, username: String, token: String): Result<ProfileResult> =
        callJson(buildMeUrl(baseUrl, username, token), token, null).mapCatching(::profileOf)

    suspend fun downloadWireGuardConfig(
        baseUrl: String,
        username: String,
        accessToken: String,
        server: String,
    ): Result<VpnConfigResponse> = runCatching {
        // Both query values are form-encoded, so a server name with spaces or '&' cannot split the
        // query.
        val url = "$baseUrl/wireguard?username=${encode(username)}&server=${encode(server)}"
        val reply = send(url, accessToken, null)
        // A non-2xx reply still gives a successful Result: isSuccessful is false, body is "", and
        // errorMessage holds the reason. Only transport or parse failures make the Result fail.
        val ok = reply.code in 200..299
        VpnConfigResponse(reply.code, if (ok) reply.body else "", url, ok, if (ok) null else refusal(reply))
    }

    suspend fun confirmPurchase(
        baseUrl: String,
        username: String,
        token: String,
        productId: String,
        purchaseToken: String,
        platform: String,
    ): Result<ProfileResult> {
        val request = JSONObject()
            .put("username", username)
            .put("productId", productId)
            .put("purchaseToken", purchaseToken)
            .put("platform", platform)
        return callJson("$baseUrl/purchase/confirm", token, request).mapCatching(::profileOf)
    }

    /**
     * Sends no token. A blank token becomes null, and a missing expMillis stays null rather than
     * 0.
     */
    private suspend fun auth(url: String, username: String, password: String): Result<AuthResult> =
        callJson(url, null, JSONObject().put("username", username).put("password", password)).mapCatching { json ->
            AuthResult(
                token = json.optString("token").takeIf { it.isNotBlank() },
                expMillis = if (json.has("expMillis")) json.getLong("expMillis") else null,
            )
        }

    /**
     * A blank or missing plan becomes null, a missing expiresAt becomes 0, and a missing
     * remainingDays stays null.
     */
    private fun profileOf(json: JSONObject) = ProfileResult(
        plan = json.optString("plan").takeIf { it.isNotBlank() },
        expiresAt = json.optLong("expiresAt", 0L),
        remainingDays = if (json.has("remainingDays")) json.getInt("remainingDays") else null,
    )

    private suspend fun callJson(url: String, token: String?, request: JSONObject?): Result<JSONObject> =
        runCatching {
            val reply = send(url, token, request)
            // A refusal becomes a failed Result carrying the server's text. A 2xx body that is not
            // a JSON object also fails, when JSONObject throws.
            if (reply.code !in 200..299) throw IOException(refusal(reply))
            JSONObject(reply.body)
        }

    private class Reply(val code: Int, val body: String)

    /** GET without a request body, POST with one. */
    private suspend fun send(url: String, token: String?, request: JSONObject?): Reply = withContext(Dispatchers.IO) {
        /**
         * The cast holds only for http or https URLs. Any other scheme throws, and runCatching
         * catches it.
         */
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            // The method follows only from whether a body is given.
            connection.requestMethod = if (request == null) "GET" else "POST"
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            connection.useCaches = false
            connection.setRequestProperty("Accept", "application/json")
            if (token != null) connection.setRequestProperty("Authorization", "Bearer $token")
            if (request != null) {
                // doOutput and the headers must be set before outputStream opens the connection.
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.outputStream.use { it.write(request.toString().toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request if it has not gone yet.
            val code = connection.responseCode
            // errorStream can be null, for example with an empty error reply. orEmpty then gives
            // "".
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            Reply(code, stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty())
        } finally {
            // Runs on success, timeout or error alike, so no connection is left open.
            connection.disconnect()
        }
    }

    /** The server's {"error": …} text, else the status code. */
    private fun refusal(reply: Reply): String =
        runCatching { JSONObject(reply.body).optString("error") }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: "HTTP ${reply.code}"

    /**
     * Form encoding: "a b&c" becomes "a+b%26c".
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    private companion object {
        // Applies to connect and read separately, so one call can wait about 30 s.
        const val TIMEOUT_MS = 15_000
    }
}
