package com.elteren.googletvremote.protocol

/**
 * Reads the fields of one protobuf message from [bytes] between [pos] and [end]. A field that
 * runs past the end throws IllegalArgumentException.
 */
class ProtoReader(private val bytes: ByteArray, private var pos: Int = 0, private val end: Int = bytes.size) {

    /** The next field's number and wire type, or null at the end of the message. */
    fun readTag(): Pair<Int, Int>? {
        if (pos >= end) return null
        val tag = readVarint()
        return Pair((tag ushr 3).toInt(), (tag and 7).toInt())
    }

    fun readVarint(): Long {
        var result = 0L
        var shift = 0
        while (true) {
            require(pos < end && shift < 64) { "Truncated varint" }
            val b = bytes[pos++].toInt()
            result = result or ((b and 0x7F).toLong() shl shift)
            if (b and 0x80 == 0) return result
            shift += 7
        }
    }

    fun readBytes(): ByteArray {
        val start = advance(readVarint())
        return bytes.copyOfRange(start, pos)
    }

    fun readString(): String = String(readBytes(), Charsets.UTF_8)

    /** A reader over the length-delimited field that follows, which this reader then passes. */
    fun readNested(): ProtoReader {
        val start = advance(readVarint())
        return ProtoReader(bytes, start, pos)
    }

    fun skip(wireType: Int) {
        when (wireType) {
            0 -> readVarint()
            1 -> advance(8)
            2 -> advance(readVarint())
            5 -> advance(4)
            else -> throw IllegalArgumentException("Unsupported wire type $wireType")
        }
    }

    /** Moves past [count] bytes and returns where they start. */
    private fun advance(count: Long): Int {
        require(count in 0..(end - pos).toLong()) { "Field runs past the end of the message" }
        val start = pos
        pos += count.toInt()
        return start
    }
}
