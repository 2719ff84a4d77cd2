package com.elteren.googletvremote.protocol

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.EOFException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtoTest {
    @Test fun framingCarriesLengthsOver127AndFailsOnAClosedStream() {
        val packet = ByteArray(300) { it.toByte() }
        val out = ByteArrayOutputStream()
        ProtoWire.writePacket(out, packet)
        ProtoWire.writePacket(out, byteArrayOf(7))
        val framed = out.toByteArray()
        // 300 as a varint is 0xAC 0x02.
        assertArrayEquals(byteArrayOf(0xAC.toByte(), 0x02), framed.copyOfRange(0, 2))
        val input = ByteArrayInputStream(framed)
        assertArrayEquals(packet, ProtoWire.readPacket(input))
        assertArrayEquals(byteArrayOf(7), ProtoWire.readPacket(input))
        assertThrows(EOFException::class.java) { ProtoWire.readPacket(input) }
        assertThrows(EOFException::class.java) { ProtoWire.readPacket(ByteArrayInputStream(framed, 0, 100)) }
    }

    @Test fun readerSkipsEachWireType() {
        val message = byteArrayOf(
            0x08, 0x96.toByte(), 0x01, // field 1, varint 150
            0x11, 1, 2, 3, 4, 5, 6, 7, 8, // field 2, fixed64
            0x1A, 2, 0x61, 0x62, // field 3, bytes "ab"
            0x25, 1, 2, 3, 4, // field 4, fixed32
        ) + buildProto { writeString(5, "end") }
        val reader = ProtoReader(message)
        repeat(4) { reader.skip(reader.readTag()!!.second) }
        assertEquals(Pair(5, 2), reader.readTag())
        assertEquals("end", reader.readString())
        assertNull(reader.readTag())
        assertThrows(IllegalArgumentException::class.java) { ProtoReader(byteArrayOf(0x0B)).run { skip(readTag()!!.second) } }
        assertThrows(IllegalArgumentException::class.java) { ProtoReader(byteArrayOf(0x1A, 5, 0x61)).run { readTag(); readString() } }
    }

    @Test fun buildersAreReadBackByTheParsers() {
        val request = AtvProtocol.parsePairingMessage(AtvProtocol.buildPairingRequest("Phone"))
        assertEquals(AtvProtocol.ParsedPairingMessage(2, 200), request)
        val configure = AtvProtocol.parseRemoteMessage(AtvProtocol.buildRemoteConfigure(700, "Pixel"))
        assertTrue(configure.hasConfigure)
        assertEquals(700, configure.serverCode1)
        assertEquals("Pixel", configure.tvModel)
        assertTrue(AtvProtocol.parseRemoteMessage(AtvProtocol.buildRemoteSetActive()).hasSetActive)
        // A negative int32 takes ten bytes and still reads back.
        assertEquals(-1, ProtoReader(buildProto { writeInt32(1, -1) }).run { readTag(); readVarint().toInt() })
    }
}
