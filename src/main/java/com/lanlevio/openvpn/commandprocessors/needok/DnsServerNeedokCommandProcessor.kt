/*
 * Acknowledges the DNSSERVER needok request by sending "needok DNSSERVER ok" over the socket; the
 * argument is ignored, the result is always null, and write failures surface as IOException.
 */
package com.lanlevio.openvpn.commandprocessors.needok

import android.net.LocalSocket
import com.lanlevio.openvpn.utils.sendMessage
import java.io.IOException

class DnsServerNeedokCommandProcessor(private val socket: LocalSocket) : NeedokCommandProcessor {
    override val command = DNSSERVER

    @Throws(IOException::class)
    override fun process(argument: String?): String? {
        sendMessage(socket, "needok $command ok\n")
        return null
    }

    companion object {
        private const val DNSSERVER = "DNSSERVER"
    }
}
