/*
 * Answers each ROUTE needok request by writing "needok ROUTE ok" to the local socket, ignoring the
 * argument.
 */
package com.lanlevio.openvpn.commandprocessors.needok

import android.net.LocalSocket
import com.lanlevio.openvpn.utils.sendMessage

internal class RouteNeedokCommandProcessor(private val socket: LocalSocket) : NeedokCommandProcessor {

    private companion object {
        private const val ROUTE = "ROUTE"
    }

    override val command: String = ROUTE
    override fun process(argument: String?): String? {
        socket.sendMessage("needok " + command + " ok\n")
        // Returns null because the reply has already been sent on the socket.
        return null
    }
}
