/*
 * Handlers pair a command name with processing of an optional argument.
 */
package com.lanlevio.openvpn.commandprocessors

import java.io.IOException

interface CommandProcessor {
    val command: String

    @Throws(IOException::class)
    fun process(argument: String?)
}
