/*
 * Handles the FATAL command by calling the supplied stop callback, whatever the argument.
 */
package com.lanlevio.openvpn.commandprocessors

class FatalAllMessageProcessor(private val onVpnStop: () -> Unit) : CommandProcessor {
    override val command = FATAL

    override fun process(argument: String?) {
        onVpnStop.invoke()
    }

    companion object {
        private const val FATAL = "FATAL"
    }
}
