/*
 * Reads and writes ApplySettingsModelRequest as a structure of three elements whose names come
 * from a seven-entry table that init fills before building descriptor. serialize opens the
 * structure, delegates the field writing to ApplySettingsModelRequest.write and then closes it.
 * deserialize gathers two strings, an AppSettings2 and a bit mask, then passes them to the
 * constructor. It follows the same pattern as PayloadSerializer, except that element 2 uses
 * AppSettingsSerializer directly through input.a.
 */
package com.jetbrains.toolbox

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.Il
import com.jetbrains.toolbox.serialization.AppSettings2
import com.jetbrains.toolbox.serialization.AppSettingsSerializer

object ResponseSerializer : HJ<ApplySettingsModelRequest> {
    override val descriptor: GB
    private val strings: Array<String>

    init {
        val table = arrayOfNulls<String>(7)
        var count = 0
        // Two segments of length-prefixed chunks, each decoded with its own key
        for ((encoded, firstLength, key) in listOf(Triple("", 5, 5), Triple("", 7, 119))) {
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
        // strings[4] names the structure, and strings[2], [6] and [3] name elements 0, 1 and 2 in
        // that order. All three elements are added with false, so no element gets true here.
        descriptor = H5(strings[4], this, 3).apply {
            a(strings[2], false)
            a(strings[6], false)
            a(strings[3], false)
        }
    }

    override fun serialize(encoder: Hf, value: ApplySettingsModelRequest) {
        val serialDesc = descriptor
        // output.a must close the structure on the same descriptor, and only after write has
        // finished.
        val output = encoder.b(serialDesc)
        ApplySettingsModelRequest.write(value, output, serialDesc)
        output.a(serialDesc)
    }

    override fun deserialize(decoder: Hd): ApplySettingsModelRequest {
        var arg0: String? = null
        var arg1: String? = null
        var arg2: AppSettings2? = null
        var flag = 0
        val guard = Guard.flags()
        val input = decoder.e(descriptor)
        val sequential = input.b()
        // The sequential path reads elements 0, 1 and 2 by position and sets flag to 2147483647,
        // with all bits of a positive Int set.
        if (sequential) {
            arg0 = input.i(descriptor, 0)
            arg1 = input.i(descriptor, 1)
            arg2 = input.a(descriptor, 2, AppSettingsSerializer)
            flag = 2147483647
        }
        if (!sequential || guard != null) {
            loop@ while (true) {
                // Index -1 stops the loop, indices 0 to 2 pick an element, and any other index
                // throws bo. With a null guard, reading only indices 1 and 2 gives flag 2 or 4 =
                // 6.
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
                // The previous arg2 is handed back to input.a, so a repeated element 2 is read
                // with the earlier value.
                arg2 = input.a(descriptor, 2, AppSettingsSerializer, arg2)
                flag = flag or 4
                if (guard != null) {
                    break@loop
                }
            }
        }
        input.a(descriptor)
        // The final null fills the constructor's last parameter, and flag tells it which elements
        // were read.
        return ApplySettingsModelRequest(
            flag,
            arg0,
            arg1,
            arg2,
            null
        )
    }

    override fun a(): Array<Gj<*>> {
        // Lists the child serializers in element order. Element 2 uses AppSettingsSerializer
        // unwrapped, matching the input.a calls above.
        return arrayOf(Il.b, Il.b, AppSettingsSerializer)
    }

    private fun unmask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x78).toChar()
        }
        return chars
    }

    /**
     * One-char chunks are masked with 0x78 first, and then each char is XORed with key xor salt.
     * For example, key 5 at index 0 selects salt 45, and 5 xor 45 = 40.
     */
    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val salt = when (index % 7) {
                0 -> 45
                1 -> 62
                2 -> 12
                3 -> 7
                4 -> 48
                5 -> 82
                else -> 120
            }
            chars[index] = (chars[index].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}
