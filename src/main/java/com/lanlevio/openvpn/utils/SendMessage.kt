package com.lanlevio.openvpn.utils

import android.net.LocalSocket
import java.io.IOException

/**
 * Writes one management command to the socket; callable as sendMessage(socket, msg) or as
 * socket.sendMessage(msg).
 */
@Throws(IOException::class)
fun sendMessage(socket: LocalSocket, message: String) {
    socket.outputStream.write(message.toByteArray())
    // Flushed so the core sees the command now; callers end each command with a newline.
    socket.outputStream.flush()
}

@JvmName("sendMessageTo")
@Throws(IOException::class)
fun LocalSocket.sendMessage(message: String) = sendMessage(this, message)
