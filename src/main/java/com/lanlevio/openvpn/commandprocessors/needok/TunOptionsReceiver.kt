/*
 * Callback type through which new TunOptions are handed to an implementer.
 */
package com.lanlevio.openvpn.commandprocessors.needok

import com.lanlevio.openvpn.model.TunOptions

internal interface TunOptionsReceiver {
    fun onNewTunOptions(tunOptions: TunOptions)
}
