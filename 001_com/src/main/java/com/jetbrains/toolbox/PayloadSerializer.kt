/*
 * Reads and writes ActivateApplicationRequest as a structure of three elements, with names taken
 * from a seven-entry string table built in init. init fills the table before it builds descriptor,
 * so both exist before any serialize or deserialize call. serialize opens the structure, hands the
 * field writing to ActivateApplicationRequest.write and then closes it. deserialize gathers up to
 * three values plus a bit mask and passes them to the constructor.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.a.Gx
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.Il
import c.b.e.JsonObject
import c.b.e.JsonObjectSerializer

object PayloadSerializer : HJ<ActivateApplicationRequest> {
    override val descriptor: GB
    private val strings: Array<String>

    init {
        val table = arrayOfNulls<String>(7)
        var count = 0
        // Two segments of length-prefixed chunks, each decoded with its own key
        for ((encoded, firstLength, key) in listOf(Triple("", 7, 11), Triple("", 7, 104))) {
            var chunkLength = firstLength
            var pos = 0
            while (true) {
                table[count++] = decode(key, unmask(encoded.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= encoded.length) break
                chunkLength = encoded[pos].code
                pos++
            }
        }
        @Suppress("UNCHECKED_CAST")
        strings = table as Array<String>
        // Of the table's entries, only strings[2], [0], [4] and [6] are used. strings[2] names the
        // structure, and the other three name elements 0, 1 and 2 in that order. Only element 2 is
        // added with true.
        descriptor = H5(strings[2], this, 3).apply {
            a(strings[0], false)
            a(strings[4], false)
            a(strings[6], true)
        }
    }

    override fun serialize(encoder: Hf, value: ActivateApplicationRequest) {
        val serialDesc = descriptor
        // The structure opened here must be closed with output.a on the same descriptor, and only
        // after write returns.
        val output = encoder.b(serialDesc)
        ActivateApplicationRequest.write(value, output, serialDesc)
        output.a(serialDesc)
    }

    override fun deserialize(decoder: Hd): ActivateApplicationRequest {
        val guard = Guard.flags()
        var arg0: String? = null
        var arg1: String? = null
        var arg2: JsonObject? = null
        var flag = 0
        val input = decoder.e(descriptor)
        val sequential = input.b()
        // In sequential mode, all three elements are read by position and flag becomes 2147483647,
        // with every bit of a positive Int set, instead of one bit per element.
        if (sequential) {
            arg0 = input.i(descriptor, 0)
            arg1 = input.i(descriptor, 1)
            arg2 = input.b(descriptor, 2, JsonObjectSerializer)
            flag = 2147483647
        }
        if (!sequential || guard != null) {
            loop@ while (true) {
                // Index -1 ends the loop, 0 to 2 select an element, and any other index throws bo.
                // With a null guard, each read sets one bit, so reading indices 0 and 2 gives flag
                // 1 or 4 = 5.
                val i = input.b(descriptor)
                if (i != 2) {
                    when (i) {
                        -1 -> break@loop
                        0 -> {
                            arg0 = input.i(descriptor, 0)
                            flag = flag or 1
                            if (guard == null) continue@loop
                        }
                        1 -> {}
                        else -> throw bo(i)
                    }
                    arg1 = input.i(descriptor, 1)
                    flag = flag or 2
                    if (guard == null) continue@loop
                }
                // arg2 is passed back in, so a repeated element 2 is read with the value gathered
                // so far.
                arg2 = input.b(descriptor, 2, JsonObjectSerializer, arg2)
                flag = flag or 4
                if (guard != null) {
                    break@loop
                }
            }
        }
        // Ends the structure before the result is built. The trailing null goes to the
        // constructor's last parameter.
        input.a(descriptor)

        return ActivateApplicationRequest(flag, arg0, arg1, arg2, null)
    }

    /**
     * Lists the child serializers in element order: Il.b for elements 0 and 1, and
     * JsonObjectSerializer wrapped by Gx.a for element 2.
     */
    override fun a(): Array<Gj<*>> {
        return arrayOf(Il.b, Il.b, Gx.a(JsonObjectSerializer))
    }

    private fun unmask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x25).toChar()
        }
        return chars
    }

    /**
     * Works like the other decoders, but one-char chunks are masked with 0x25 and the salts
     * differ. With key 11 at index 0, the salt is 46, and 11 xor 46 = 37.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 46
                1 -> 16
                2 -> 14
                3 -> 46
                4 -> 60
                5 -> 49
                else -> 37
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
