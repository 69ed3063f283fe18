/*
 * Wraps a GoBackend setState UP call for one tunnel and config in a callable object; invoking it
 * raises the tunnel, returns the resulting state and lets failures propagate.
 */
package com.galdatix.wanderjoy

import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config

private class WireGuardStateUpCall(
    private val backend: GoBackend,
    private val tunnel: Tunnel,
    private val config: Config,
) {
    operator fun invoke(): Tunnel.State = backend.setState(tunnel, Tunnel.State.UP, config)
}
