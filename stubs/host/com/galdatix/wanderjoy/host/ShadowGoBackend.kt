// Robolectric shadow of com.wireguard.android.backend.GoBackend: stands in for the WireGuard
// device, which needs the native wg-go library and a real VPN interface (GoBackend(context) fails
// on the host with UnsatisfiedLinkError). No tunnel is made and no packet moves: setState records
// the state, tells the tunnel and returns it; getStatistics lists the peers of the config that is
// up, with zero traffic. Registered in robolectric.properties (shadows=, instrumentedPackages=com.wireguard).
package com.galdatix.wanderjoy.host

import android.content.Context
import com.wireguard.android.backend.GoBackend
import com.wireguard.android.backend.Statistics
import com.wireguard.android.backend.Tunnel
import com.wireguard.config.Config
import com.wireguard.crypto.Key
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(GoBackend::class)
class ShadowGoBackend {
    private var upTunnel: Tunnel? = null
    private var upConfig: Config? = null

    @Implementation
    protected fun __constructor__(context: Context) {
        // The real constructor loads libwg-go; nothing to load here.
    }

    @Implementation
    protected fun setState(tunnel: Tunnel, state: Tunnel.State, config: Config?): Tunnel.State {
        val isUp = upTunnel == tunnel
        val next = if (state == Tunnel.State.TOGGLE) {
            if (isUp) Tunnel.State.DOWN else Tunnel.State.UP
        } else {
            state
        }
        if (next == Tunnel.State.UP) {
            val upWith = config ?: upConfig.takeIf { isUp }
                ?: throw IllegalArgumentException("no config to bring the tunnel up")
            // A different tunnel that was up is replaced without being told; GoBackend first takes
            // it down and calls its onStateChange(DOWN).
            upTunnel = tunnel
            upConfig = upWith
        } else if (isUp) {
            upTunnel = null
            upConfig = null
        }
        tunnel.onStateChange(next)
        return next
    }

    @Implementation
    protected fun getStatistics(tunnel: Tunnel): Statistics {
        val statistics = Statistics::class.java.getDeclaredConstructor()
            .apply { isAccessible = true }
            .newInstance()
        val add = Statistics::class.java.getDeclaredMethod(
            "add",
            Key::class.java,
            Long::class.javaPrimitiveType,
            Long::class.javaPrimitiveType,
            Long::class.javaPrimitiveType,
        ).apply { isAccessible = true }
        if (tunnel == upTunnel) {
            upConfig?.peers?.forEach { peer -> add.invoke(statistics, peer.publicKey, 0L, 0L, 0L) }
        }
        return statistics
    }
}
