/*
 * Answers the PROXY command by writing "proxy NONE" to the socket, ignoring the argument; write
 * failures surface as IOException.
 */
package com.lanlevio.openvpn.commandprocessors

import android.net.LocalSocket
import com.lanlevio.openvpn.utils.sendMessage
import java.io.IOException

class ProxyMessageProcessor(private val socket: LocalSocket) : CommandProcessor {
    override val command = PROXY

    @Throws(IOException::class)
    override fun process(argument: String?) {
        // The trailing newline ends the reply line.
        sendMessage(socket, "proxy NONE\n")
    }

    companion object {
        private const val PROXY = "PROXY"
    }
}
