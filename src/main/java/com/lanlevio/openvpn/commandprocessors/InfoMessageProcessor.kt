/*
 * Handles the INFO command by ignoring it; process does nothing with any argument.
 */
package com.lanlevio.openvpn.commandprocessors

class InfoMessageProcessor : CommandProcessor {
    override val command = INFO

    override fun process(argument: String?) {
        // do nothing
    }

    companion object {
        private const val INFO = "INFO"
    }
}
