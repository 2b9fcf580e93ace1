/*
 * Maps the Status enum to and from its ordinal. The descriptor has six names taken from the string
 * pool, so the pool's init block must run before the descriptor is built. There are no child
 * serializers. Writing passes value.ordinal to the encoder, and reading uses the returned integer
 * to index Status.values().
 */
package com.jetbrains.toolbox.serialization

import c.b.Ft
import c.b.b.FL
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.Hf

public object StatusSerializer : GT<Status> {

    private val strings = arrayOfNulls<String>(10)

    // Decodes the packed string pool: two sections, each a run of length-prefixed chunks
    init {
        var count = 0
        var packed = ""
        var packedLength = packed.length
        var chunkLength = 11
        var offset = -1
        var key = 11
        var secondSection = false
        while (true) {
            offset++
            strings[count++] = decodeChunk(key, prepareChunk(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < packedLength) {
                chunkLength = packed[offset].code
                continue
            }
            if (secondSection) break
            secondSection = true
            packed = ""
            packedLength = packed.length
            chunkLength = 10
            offset = -1
            key = 92
        }
    }

    /**
     * The order of the a calls fixes the positions of the six names: slots 0, 4, 8, 9, 6, 1.
     */
    override val descriptor: FL = Hf(strings[7]!!, 6).apply {
        a(strings[0]!!, false)
        a(strings[4]!!, false)
        a(strings[8]!!, false)
        a(strings[9]!!, false)
        a(strings[6]!!, false)
        a(strings[1]!!, false)
    }

    override fun a(): Array<Ft<*>> = arrayOf<Ft<*>>(
    )

    override fun serialize(encoder: Gp, value: Status) {
        // Because the ordinal is written, reordering Status constants changes what existing data
        // decodes to.
        encoder.b(descriptor, value.ordinal)
    }

    /**
     * An index outside 0 until values().size throws ArrayIndexOutOfBoundsException; for example, 0
     * gives the first constant.
     */
    override fun deserialize(decoder: Gn): Status = Status.values()[decoder.d(descriptor)]

    private fun prepareChunk(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Single-character chunks are XORed with 0x17 first.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x17).toChar()
        }
        return chars
    }

    private fun decodeChunk(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 98
                1 -> 91
                2 -> 89
                3 -> 33
                4 -> 7
                5 -> 65
                else -> 23
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
