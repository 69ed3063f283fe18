// Stand-in for the OpenVPN core, the native OpenVPN program that OpenVPNService runs (it can't be
// had here). It plays the core's side of the management protocol over the management socket:
// greets, logs, asks PROXY and NEED-OK for ROUTE, DNSSERVER and DNSDOMAIN and waits for each
// answer, reports STATE CONNECTED and byte counts each second, and ends on `signal SIGTERM`. A
// config without a `remote` line gets FATAL. Every line it receives is logged under OpenVpnCore.
package com.lanlevio.openvpn.core

import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.util.Log
import kotlin.concurrent.thread

object OpenVpnCore {
    private const val TAG = "OpenVpnCore"

    /**
     * Starts the core for [config] on its own thread; it connects to [managementSocket], a name
     * in the abstract namespace.
     */
    fun start(config: String, managementSocket: String) {
        thread(name = TAG, isDaemon = true) {
            runCatching { run(config, managementSocket) }.onFailure { Log.i(TAG, "ended: $it") }
        }
    }

    private fun run(config: String, managementSocket: String) = LocalSocket().use { socket ->
        socket.connect(LocalSocketAddress(managementSocket))
        val reader = socket.inputStream.bufferedReader()
        val send = { line: String -> socket.outputStream.write("$line\n".toByteArray()) }
        // An answer is any line but `signal SIGTERM`; null means the core is to end.
        val answer = { reader.readLine()?.also { Log.i(TAG, "received: $it") }?.takeUnless { it == "signal SIGTERM" } }
        val now = System.currentTimeMillis() / 1000

        send(">INFO:OpenVPN Management Interface Version 5 -- type 'help' for more info")
        val remote = config.lines().map { it.trim().split(' ') }.firstOrNull { it[0] == "remote" }
        if (remote == null) {
            send(">FATAL:Options error: no remote in the config")
            return@use
        }
        send(">LOG:$now,I,0,Data Channel: cipher 'AES-256-GCM', peer-id: 0")
        send(">PROXY:1,UDP,${remote.getOrElse(1) { "" }}")
        // Any line counts as the answer, even one that is no proxy command.
        if (answer() == null) return@use
        for ((need, msg) in listOf("ROUTE" to "0.0.0.0 0.0.0.0", "DNSSERVER" to "192.0.2.1", "DNSDOMAIN" to "vpn")) {
            send(">NEED-OK:Need '$need' confirmation MSG:$msg")
            if (answer() == null) return@use
        }
        // Real OpenVPN sends >STATE and >BYTECOUNT only after `state on` and `bytecount n`; here
        // they come unasked.
        send(">STATE:$now,CONNECTED,SUCCESS")
        val counter = thread(isDaemon = true) {
            runCatching {
                var seconds = 1L
                while (true) {
                    send(">BYTECOUNT:${seconds * 2048},${seconds * 1024}")
                    seconds++
                    Thread.sleep(1000)
                }
            }
        }
        while (answer() != null) {
            // Other commands get no reply from the stand-in.
        }
        counter.interrupt()
    }
}
