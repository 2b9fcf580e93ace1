/*
 * Reads and writes StringListPair values through a two-element descriptor, whose names come from a
 * string table built when the object is initialized. serialize passes the value to
 * StringListPair.write between encoder.b(descriptor) and a final dataOutput.a(descriptor).
 * deserialize fills two list slots and a presence mask, with bit 0 for element 0 and bit 1 for
 * element 1. It hands all three to the StringListPair constructor.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.Hj
import c.b.d.Il

object PairListSerializer : HJ<StringListPair> {
    private val strings: Array<String> = decodeStrings()

    /**
     * The element names are strings[0] and then strings[3], and a() returns one entry per element
     * in the same order.
     */
    override val descriptor: GB = H5(strings[1], this, 2).also {
        it.a(strings[0], true)
        it.a(strings[3], true)
    }

    override fun serialize(encoder: Hf, value: StringListPair) {
        val dataOutput = encoder.b(descriptor)
        StringListPair.write(value, dataOutput, descriptor)
        dataOutput.a(descriptor)
    }

    override fun deserialize(decoder: Hd): StringListPair {
        var seenMask = 0
        // Which decoding path runs depends on whether AppDescriptor.key is set.
        val key = AppDescriptor.key
        val dataInput = decoder.e(descriptor)
        var slot0: List<String>? = null
        var slot1: List<String>? = null
        block@ while (true) {
            // When this branch runs, both slots are read in order, 0 then 1, and every mask bit is
            // set. Decoding stops here only when a key is present.
            if (dataInput.b()) {
                slot0 = dataInput.a(descriptor, 0, Hj(Il)) as List<String>?
                slot1 = dataInput.a(descriptor, 1, Hj(Il)) as List<String>?
                seenMask = Int.MAX_VALUE
                if (key != null) {
                    break@block
                }
            }
            loop@ while (true) {
                val index = dataInput.b(descriptor)
                when (index) {
                    -1 -> break@loop
                    0 -> {
                        slot0 = dataInput.a(descriptor, 0, Hj(Il), slot0) as List<String>?
                        seenMask = seenMask or 0x1
                        if (key != null) continue@loop
                    }
                    // Index 1 has no work inside the when, so control falls through to the shared
                    // read of slot1 below. Index 0 also reaches that read when the key is null.
                    1 -> {}
                    else -> throw bo(index)
                }
                // For example, with a key set, the indices 1, 0, -1 first read slot1 (mask 0x2),
                // then read slot0 (mask 0x3, where continue skips this line), then stop. With a
                // null key, index 0 reads slot0 and then slot1, giving 0x3 before the loop ends.
                slot1 = dataInput.a(descriptor, 1, Hj(Il), slot1) as List<String>?
                seenMask = seenMask or 0x2
                if (key == null) break@loop
            }
            break
        }

        dataInput.a(descriptor)
        return StringListPair(seenMask, slot0, slot1, null)
    }

    override fun b(): Array<Gj<*>> = super.b()

    override fun a(): Array<Gj<*>> = arrayOf(Hj(Il), Hj(Il))

    // Decodes the embedded string table.
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(6)
        var count = 0
        var data = ""
        var length = data.length
        var partLength = 5
        var key = 74
        var pos = -1
        var secondPart = false
        while (true) {
            pos++
            result[count++] = decode(key, prepare(data.substring(pos, pos + partLength)))
            pos += partLength
            if (pos < length) {
                partLength = data[pos].code
                continue
            }
            if (secondPart) break
            secondPart = true
            data = ""
            length = data.length
            partLength = 7
            key = 100
            pos = -1
        }
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    private fun prepare(part: String): CharArray {
        val chars = part.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x3a).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 85
                1 -> 100
                2 -> 36
                3 -> 19
                4 -> 51
                5 -> 124
                else -> 58
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
