/*
 * Wraps one private SharedPreferences file, wanderjoy_prefs, as typed properties. Each getter
 * reads its own key with a default, and each setter writes it with apply(), which changes the
 * in-memory value at once and saves to disk in the background. The properties share no state
 * beyond that file, so two instances on the same file see each other's writes.
 */
package com.galdatix.wanderjoy

import android.content.Context

/**
 * The app's settings and session, kept in SharedPreferences. A blank server URL is replaced by
 * MainViewModel's default at start-up.
 */
class AppPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("wanderjoy_prefs", Context.MODE_PRIVATE)

    /**
     * Reads "" when never set, and that blank value is what start-up replaces with the default
     * URL.
     */
    var apiBaseUrl: String
        get() = prefs.getString("api_base_url", "").orEmpty()
        set(value) = prefs.edit().putString("api_base_url", value).apply()

    var lastUsername: String
        get() = prefs.getString("last_username", "").orEmpty()
        set(value) = prefs.edit().putString("last_username", value).apply()

    var lastPassword: String
        get() = prefs.getString("last_password", "").orEmpty()
        set(value) = prefs.edit().putString("last_password", value).apply()

    var isLoggedIn: Boolean
        get() = prefs.getBoolean("is_logged_in", false)
        set(value) = prefs.edit().putBoolean("is_logged_in", value).apply()

    var isPremium: Boolean
        get() = prefs.getBoolean("is_premium", false)
        set(value) = prefs.edit().putBoolean("is_premium", value).apply()

    var premiumUntilMillis: Long
        get() = prefs.getLong("premium_until_millis", 0L)
        set(value) = prefs.edit().putLong("premium_until_millis", value).apply()

    /**
     * Stored by enum name. A missing key reads as "", for which valueOf throws, as it does for any
     * name not in ConnectionState, and both cases fall back to Disconnected.
     */
    var connectionState: ConnectionState
        get() = runCatching { ConnectionState.valueOf(prefs.getString("connection_state", null).orEmpty()) }
            .getOrDefault(ConnectionState.Disconnected)
        set(value) = prefs.edit().putString("connection_state", value.name).apply()

    /**
     * Epoch millis when the free time runs out; 0 when unset, which AppUi treats as no countdown.
     */
    var timerEndAtMillis: Long
        get() = prefs.getLong("timer_end_at_millis", 0L)
        set(value) = prefs.edit().putLong("timer_end_at_millis", value).apply()

    /** 0 means no free-time limit. */
    var timerMinutes: Int
        get() = prefs.getInt("timer_minutes", 0)
        set(value) = prefs.edit().putInt("timer_minutes", value).apply()

    /** KR, CN or EN. */
    var languageCode: String
        get() = prefs.getString("language_code", "KR").orEmpty()
        set(value) = prefs.edit().putString("language_code", value).apply()

    /** A WireGuardServer name. */
    var preferredWireGuardServer: String
        get() = prefs.getString("preferred_wireguard_server", WireGuardServer.SERVER2.name).orEmpty()
        set(value) = prefs.edit().putString("preferred_wireguard_server", value).apply()

    /**
     * Writing null removes the key, as SharedPreferences.Editor.putString does, so the getter then
     * returns null.
     */
    var authToken: String?
        get() = prefs.getString("auth_token", null)
        set(value) = prefs.edit().putString("auth_token", value).apply()

    /** 0 means the token does not expire. */
    var authTokenExpMillis: Long
        get() = prefs.getLong("auth_token_exp_millis", 0L)
        set(value) = prefs.edit().putLong("auth_token_exp_millis", value).apply()
}
