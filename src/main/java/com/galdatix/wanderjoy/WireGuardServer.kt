/*
 * Names the two WireGuard servers that VpnUiState can hold as its preferred server.
 */
package com.galdatix.wanderjoy

enum class WireGuardServer {
    SERVER2,
    SERVER3
}
