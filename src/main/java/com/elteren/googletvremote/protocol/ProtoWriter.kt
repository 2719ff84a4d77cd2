package com.elteren.googletvremote.protocol

import java.io.ByteArrayOutputStream

/** Builds one protobuf message with [ProtoWriter] and returns its bytes. */
fun buildProto(block: ProtoWriter.() -> Unit): ByteArray = ProtoWriter().apply(block).toByteArray()

class ProtoWriter {
    private val buffer = ByteArrayOutputStream()

    fun writeInt32(field: Int, value: Int) {
        writeTag(field, 0)
        // A negative int32 is sign-extended to ten bytes, as protobuf encodes it.
        ProtoWire.writeVarint(buffer, value.toLong())
    }

    fun writeString(field: Int, value: String) = writeBytes(field, value.toByteArray(Charsets.UTF_8))

    fun writeBytes(field: Int, value: ByteArray) {
        writeTag(field, 2)
        ProtoWire.writeVarint(buffer, value.size.toLong())
        buffer.write(value)
    }

    fun writeMessage(field: Int, block: ProtoWriter.() -> Unit) = writeBytes(field, buildProto(block))

    fun toByteArray(): ByteArray = buffer.toByteArray()

    private fun writeTag(field: Int, wireType: Int) = ProtoWire.writeVarint(buffer, (field.toLong() shl 3) or wireType.toLong())
}
