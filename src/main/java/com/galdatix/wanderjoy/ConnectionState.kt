package com.galdatix.wanderjoy

/**
 * The app's own connection state, shown on the screen and kept in AppPreferences.
 */
enum class ConnectionState {
    /**
     * AppPreferences stores these names as text; renaming one resets a saved state to
     * Disconnected.
     */
    Connected,
    Connecting,
    Error,
    Disconnected
}
