// Robolectric shadows of android.net.LocalSocket and android.net.LocalServerSocket: stand in for
// the host's Unix-domain sockets, which don't work under Robolectric (LocalServerSocket throws
// "socket not created"). They are backed by the JDK's Unix-domain socket channels; a socket name
// becomes a file in a temporary folder of this JVM. Only what OpenVPNService and the OpenVPN core
// stand-in call: connect, the streams and close; the server's constructor, accept and close.
// Registered in robolectric.properties (shadows=).
package com.galdatix.wanderjoy.host

import android.net.LocalSocket
import android.net.LocalSocketAddress
import java.io.InputStream
import java.io.OutputStream
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(LocalSocket::class)
class ShadowLocalSocket {
    private var channel: SocketChannel? = null

    @Implementation
    protected fun connect(endpoint: LocalSocketAddress) {
        // The name always becomes a file in the temporary folder, with its namespace ignored;
        // Android's LocalSocketAddress(name) means the abstract namespace, which has no file.
        channel = SocketChannel.open(UnixDomainSocketAddress.of(pathOf(endpoint.name)))
    }

    // The channel's own stream adapters lock reads against writes, so these read and write it
    // directly: one thread may wait for a line while another sends.
    @Implementation
    protected fun getInputStream(): InputStream = object : InputStream() {
        override fun read(): Int = ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xff }

        override fun read(b: ByteArray, off: Int, len: Int): Int = channel!!.read(ByteBuffer.wrap(b, off, len))
    }

    @Implementation
    protected fun getOutputStream(): OutputStream = object : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            val buffer = ByteBuffer.wrap(b, off, len)
            while (buffer.hasRemaining()) channel!!.write(buffer)
        }
    }

    @Implementation
    protected fun close() {
        channel?.close()
    }

    internal companion object {
        private val folder: Path by lazy { Files.createTempDirectory("lsock").also { it.toFile().deleteOnExit() } }

        fun pathOf(name: String): Path = folder.resolve(name)

        fun accepted(channel: SocketChannel) = LocalSocket().also { Shadow.extract<ShadowLocalSocket>(it).channel = channel }
    }
}

@Implements(android.net.LocalServerSocket::class)
class ShadowLocalServerSocket {
    private lateinit var server: ServerSocketChannel

    @Implementation
    protected fun __constructor__(name: String) {
        val path = ShadowLocalSocket.pathOf(name)
        // A name is free again once its server closes, as in the abstract namespace.
        Files.deleteIfExists(path)
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX).bind(UnixDomainSocketAddress.of(path))
        path.toFile().deleteOnExit()
    }

    @Implementation
    protected fun accept(): LocalSocket = ShadowLocalSocket.accepted(server.accept())

    @Implementation
    protected fun close() {
        server.close()
    }
}
