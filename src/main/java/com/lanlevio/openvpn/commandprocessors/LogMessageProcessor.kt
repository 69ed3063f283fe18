/*
 * Handles LOG by passing the fourth comma-separated field of the argument to VpnStatus.log.
 */
package com.lanlevio.openvpn.commandprocessors

import com.lanlevio.openvpn.VpnStatus

class LogMessageProcessor : CommandProcessor {
    override val command = LOG

    override fun process(argument: String?) {
        // Limit 4 keeps later commas inside the last field: "a,b,c,d,e" yields "d,e".
        val processedArgument = argument?.split(",", limit = 4)
        VpnStatus.log(processedArgument?.get(LOG_INDEX))
    }

    companion object {
        private const val LOG = "LOG"
        private const val LOG_INDEX = 3
    }
}
