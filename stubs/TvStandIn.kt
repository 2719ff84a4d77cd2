/*
 * Stand-in for a TV, not part of the app: a small program that lets the app's code run against
 * something on this machine. It is not a real TV. It speaks the remote protocol with TLS on
 * 127.0.0.1: pairing on port 6467 (it makes and prints a code), and the remote on port 6466 for
 * clients that it has paired (it sends configure, set-active, a ping, its current app and its text
 * field). It prints each key and text that it gets. Run on its own through main(), or in-process.
 */
package com.elteren.googletvremote.stubs

import com.elteren.googletvremote.protocol.CertManager
import com.elteren.googletvremote.protocol.ProtoReader
import com.elteren.googletvremote.protocol.ProtoWire
import com.elteren.googletvremote.protocol.buildProto
import java.io.Closeable
import java.io.IOException
import java.net.InetAddress
import java.nio.file.Files
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.RSAPublicKey
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/**
 * Serves the pairing and remote ports from daemon threads started at construction. Each pairing
 * request gets a reply chosen by its field number, and a secret that matches the last code adds
 * the client's public key to the paired set. The remote port checks that set before it sends its
 * opening messages and records keys and text. An unmatched request gets status 402. close() shuts
 * both servers and every open client.
 */
class TvStandIn(val model: String = "Stand-in TV", val app: String = "com.example.tvplayer") : Closeable {
    /** The code that the TV shows while pairing. */
    @Volatile var code: String? = null
    val keys = CopyOnWriteArrayList<Int>()
    val texts = CopyOnWriteArrayList<String>()
    private val paired = CopyOnWriteArraySet<PublicKey>()
    private val random = SecureRandom()
    // The TV's own self-signed identity, made like the app's.
    private val sslContext = CertManager(Files.createTempDirectory("tv-stand-in").toFile()).apply { ensureInitialized() }.sslContext
    /**
     * Both ports listen only on the loopback address, unlike a real TV, which accepts clients from
     * its network.
     */
    private val servers = listOf(PAIRING_PORT, REMOTE_PORT).map { port ->
        (sslContext.serverSocketFactory.createServerSocket(port, 10, InetAddress.getLoopbackAddress()) as SSLServerSocket)
            .apply { needClientAuth = true }
    }
    private val clients = CopyOnWriteArraySet<SSLSocket>()

    init {
        for (server in servers) thread(isDaemon = true, name = "tv-stand-in-${server.localPort}") {
            while (true) {
                val socket = try { server.accept() as SSLSocket } catch (e: IOException) { break }
                clients += socket
                thread(isDaemon = true) {
                    try {
                        socket.use { if (server.localPort == PAIRING_PORT) pair(it) else remote(it) }
                    } catch (e: Exception) {
                        // The client went away or its handshake failed; the TV waits for the next one.
                    } finally {
                        clients -= socket
                    }
                }
            }
        }
    }

    private fun pair(socket: SSLSocket) {
        val client = socket.session.peerCertificates[0].publicKey as RSAPublicKey
        val tv = socket.session.localCertificates[0].publicKey as RSAPublicKey
        var expected: ByteArray? = null
        while (true) {
            val packet = ProtoWire.readPacket(socket.inputStream)
            val message = fields(packet)
            val secret = field(packet, 40, 1) as? ByteArray
            val reply = when {
                10 in message -> 11
                20 in message -> 20
                30 in message -> 31.also { expected = showCode(client, tv) }
                secret != null && secret.contentEquals(expected) -> 41.also { paired += client }
                else -> 0
            }
            ProtoWire.writePacket(socket.outputStream, buildProto {
                writeInt32(1, 2)
                writeInt32(2, if (reply == 0) BAD_SECRET else 200)
                if (reply != 0) writeMessage(reply) {}
            })
        }
    }

    /** Makes the code: its first byte is the first byte of the hash over both keys and the rest. */
    private fun showCode(client: RSAPublicKey, tv: RSAPublicKey): ByteArray {
        val digest = MessageDigest.getInstance("SHA-256")
        for (n in listOf(client.modulus, client.publicExponent, tv.modulus, tv.publicExponent)) {
            digest.update(n.toByteArray().let { if (it[0].toInt() == 0 && it.size > 1) it.copyOfRange(1, it.size) else it })
        }
        val tail = ByteArray(2).also { random.nextBytes(it) }
        val hash = digest.digest(tail)
        code = "%02X%02X%02X".format(hash[0], tail[0], tail[1])
        println("TV stand-in: pairing code $code")
        return hash
    }

    private fun remote(socket: SSLSocket) {
        // An unpaired client is refused: the connection closes before any frame.
        if (socket.session.peerCertificates[0].publicKey !in paired) return
        val out = socket.outputStream
        listOf(
            buildProto { writeMessage(1) { writeInt32(1, 622); writeMessage(2) { writeString(1, model); writeString(2, "Stand-in") } } },
            buildProto { writeMessage(2) { writeInt32(1, 622) } },
            buildProto { writeMessage(8) { writeInt32(1, random.nextInt(1000)) } },
            buildProto { writeMessage(20) { writeMessage(1) { writeString(12, app) } } },
            buildProto { writeMessage(20) { writeMessage(2) { writeInt32(1, 1); writeString(2, ""); writeString(6, "Search") } } },
        ).forEach { ProtoWire.writePacket(out, it) }
        while (true) {
            val packet = ProtoWire.readPacket(socket.inputStream)
            (field(packet, 10, 1) as? Long)?.let {
                println("TV stand-in: key $it")
                keys += it.toInt()
            }
            (field(packet, 21, 3, 2, 3) as? ByteArray)?.let {
                println("TV stand-in: text ${String(it)}")
                texts += String(it)
            }
        }
    }

    /** The fields of a message by number: varints as Long, length-delimited fields as bytes. */
    private fun fields(bytes: ByteArray): Map<Int, Any> {
        val reader = ProtoReader(bytes)
        val result = HashMap<Int, Any>()
        while (true) {
            val (number, wireType) = reader.readTag() ?: return result
            when (wireType) {
                0 -> result[number] = reader.readVarint()
                2 -> result[number] = reader.readBytes()
                else -> reader.skip(wireType)
            }
        }
    }

    /** The field at [path], each step inside the message before it. */
    private fun field(bytes: ByteArray, vararg path: Int): Any? =
        path.fold<Any?>(bytes) { message, number -> (message as? ByteArray)?.let { fields(it)[number] } }

    override fun close() {
        servers.forEach { it.close() }
        clients.forEach { it.close() }
    }

    companion object {
        const val PAIRING_PORT = 6467
        const val REMOTE_PORT = 6466
        const val BAD_SECRET = 402
    }
}

fun main() {
    val tv = TvStandIn()
    println("TV stand-in '${tv.model}' listening on 127.0.0.1, ports 6466 and 6467; Ctrl+C stops it")
    Thread.currentThread().join()
}
