/*
 * Needok handler contract: a command name plus processing that returns an optional string.
 */
package com.lanlevio.openvpn.commandprocessors.needok

import java.io.IOException

interface NeedokCommandProcessor {
    val command: String

    @Throws(IOException::class)
    fun process(argument: String?): String?
}
