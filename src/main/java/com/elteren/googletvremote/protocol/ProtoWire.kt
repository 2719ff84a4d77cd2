package com.elteren.googletvremote.protocol

import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.OutputStream

/**
 * Message framing on both ports: each protobuf message is preceded by its length as a varint.
 */
object ProtoWire {
    /** Reads one framed message; a stream that closes before the message ends throws EOFException. */
    fun readPacket(input: InputStream): ByteArray {
        var length = 0L
        var shift = 0
        while (true) {
            val b = input.read()
            if (b < 0) throw EOFException("Connection closed")
            length = length or ((b and 0x7F).toLong() shl shift)
            if (b and 0x80 == 0) break
            shift += 7
        }
        val packet = input.readNBytes(length.toInt())
        if (packet.size < length) throw EOFException("Connection closed inside a message")
        return packet
    }

    fun writePacket(output: OutputStream, packet: ByteArray) {
        val framed = ByteArrayOutputStream(packet.size + 5)
        writeVarint(framed, packet.size.toLong())
        framed.write(packet)
        // One write per message, so replies from different coroutines do not interleave.
        synchronized(output) {
            output.write(framed.toByteArray())
            output.flush()
        }
    }

    internal fun writeVarint(output: OutputStream, value: Long) {
        var v = value
        while (v and 0x7FL.inv() != 0L) {
            output.write(((v and 0x7F) or 0x80).toInt())
            v = v ushr 7
        }
        output.write(v.toInt())
    }
}
