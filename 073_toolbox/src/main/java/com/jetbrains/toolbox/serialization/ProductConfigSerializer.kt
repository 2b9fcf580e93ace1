/*
 * Serializes and deserializes StatusWrapper, which has one element handled by StatusSerializer. At
 * class initialization, the init block fills the string pool, and the descriptor is then built
 * from it. The descriptor is used for every encoder and decoder call. Writing goes through
 * StatusWrapper.`write$Self`, bracketed by encoder.b and compositeEncoder.a. Reading either takes
 * the element directly or loops over element indices until -1, recording what was read in a bit
 * mask.
 */
package com.jetbrains.toolbox.serialization

import c.b.Ft
import c.b.b.FL
import c.b.bn
import c.b.c.Gn
import c.b.c.Gp
import c.b.d.GT
import c.b.d.He

object ProductConfigSerializer : GT<StatusWrapper> {

    /**
     * Slots 2 and 4 are read by descriptor, so the init block must stay above it; otherwise the !!
     * reads hit nulls.
     */
    private val strings = arrayOfNulls<String>(5)

    // Decodes the packed string pool: two sections, each a run of length-prefixed chunks
    init {
        var count = 0
        var packed = ""
        var packedLength = packed.length
        var chunkLength = 7
        var offset = -1
        var key = 53
        var secondSection = false
        while (true) {
            // Offset starts at -1 so the first chunk begins at 0. With a first chunk length of 7,
            // offset then becomes 7, the character there gives the next length, and the next chunk
            // starts at 8.
            offset++
            strings[count++] = decodeChunk(key, prepareChunk(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset < packedLength) {
                chunkLength = packed[offset].code
                continue
            }
            // The first time the text runs out, the loop switches to the second section with its
            // own length and key. The second time, it stops.
            if (secondSection) break
            secondSection = true
            packed = ""
            packedLength = packed.length
            chunkLength = 5
            offset = -1
            key = 59
        }
    }

    /**
     * The descriptor has one element named by slot 4, and the name comes from slot 2.
     */
    override val descriptor: FL = He(strings[2]!!, this, 1).apply {
        a(strings[4]!!, false)
    }

    /**
     * StatusSerializer is the only child serializer, matching the single element.
     */
    override fun a(): Array<Ft<*>> = arrayOf(
        StatusSerializer
    )

    override fun serialize(encoder: Gp, value: StatusWrapper) {
        // The same composite encoder must be passed to `write$Self` and closed afterwards with the
        // same descriptor.
        val compositeEncoder = encoder.b(descriptor)
        StatusWrapper.`write$Self`(value, compositeEncoder, descriptor)
        compositeEncoder.a(descriptor)
    }

    override fun deserialize(decoder: Gn): StatusWrapper {
        var status: Status?
        var seen: Int
        val compositeDecoder = decoder.e(descriptor)
        // When b() is true, element 0 is read once and seen becomes Integer.MAX_VALUE, setting
        // every bit.
        if (compositeDecoder.b()) {
            status = compositeDecoder.a(descriptor, 0, StatusSerializer) as Status?
            seen = Integer.MAX_VALUE
        } else {
            status = null
            seen = 0
            loop@ while (true) {
                val index: Int
                // -1 ends the loop, 0 reads the status and sets bit 1, and any other index throws
                // bn with that index.
                index = compositeDecoder.b(descriptor)
                when(index) {
                    -1 -> break@loop
                    0 -> {
                        // The status read so far is passed back in, so a repeated index 0 still
                        // goes through the same call.
                        status = compositeDecoder.a(descriptor, 0, StatusSerializer, status) as Status?
                        seen = seen or 1
                    }
                    else -> {
                        throw bn(index)
                    }
                }
            }
        }
        // The decoder is closed on both paths before the wrapper is built.
        compositeDecoder.a(descriptor)
        return StatusWrapper(seen, status, null)
    }

    private fun prepareChunk(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only single-character chunks get an extra XOR with 0x4b before the keyed pass.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4b).toChar()
        }
        return chars
    }

    private fun decodeChunk(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask repeats every seven characters, so index 8 uses the same mask as index 1;
            // each character is XORed with key xor mask.
            val mask = when (index % 7) {
                0 -> 45
                1 -> 30
                2 -> 78
                3 -> 114
                4 -> 19
                5 -> 66
                else -> 75
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded strings share one pooled instance.
        return String(chars).intern()
    }

}
