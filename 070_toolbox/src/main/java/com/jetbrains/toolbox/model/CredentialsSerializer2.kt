/*
 * Converts Credentials2 to and from an encoded form, one field at a time. serialize calls
 * encoder.b, lets Credentials2.write put key at index 0 and value at index 1 on the result, and
 * then calls a on that same object. deserialize reads the same indexes and records each one in a
 * bit of seen. It then hands values and bits to the seen-bits constructor, which throws for any
 * field not read. The descriptor's names come from a string table built when the object
 * initializes.
 */
package com.jetbrains.toolbox.model

import c.b.Gl
import c.b.b.GD
import c.b.bo
import c.b.c.Hf
import c.b.c.Hh
import c.b.d.H7
import c.b.d.HL
import c.b.d.HM
import c.b.d.In

object CredentialsSerializer2 : HL<Credentials2> {
    private val strings: Array<String> = decodeStrings()

    /**
     * Created with table entry 5 and a count of 2. Entries 4 and 1 follow in that order, matching
     * field indexes 0 and 1.
     */
    override val descriptor: GD = H7(strings[5], this, 2).also {
        it.a(strings[4], false)
        it.a(strings[1], false)
    }

    override fun b(): Array<Gl<*>> {
        return HM.a(this)
    }

    override fun deserialize(decoder: Hf): Credentials2 {
        val holder = ChannelState.getHolder()
        val descriptor: GD = descriptor
        var seen = 0
        var key: String? = null
        var value: String? = null
        val composite = decoder.e(descriptor)
        // When this returns true, both fields are read by index without the loop. seen becomes
        // Int.MAX_VALUE, whose low bits pass every constructor check.
        if (composite.b()) {
            key = composite.i(descriptor, 0)
            value = composite.i(descriptor, 1)
            seen = Int.MAX_VALUE
            // This path returns early only when a holder exists. Otherwise control continues into
            // the loop below.
            if (holder != null) {
                composite.a(descriptor)
                return Credentials2(seen, key, value, null)
            }
        }
        do {
            // Yields the next field index. -1 ends the loop, and any index other than -1, 0 or 1
            // throws bo carrying that index.
            val index = composite.b(descriptor)
            when (index) {
                -1 -> break
                // With a holder, index 0 reads key and returns to the loop head, index 1 reaches
                // the value read below, and the loop runs until -1.
                0 -> {
                    key = composite.i(descriptor, 0)
                    seen = seen or 1
                    if (holder != null) continue
                }
                1 -> {
                }
                else -> {
                    throw bo(index)
                }
            }
            value = composite.i(descriptor, 1)
            seen = seen or 2
            if (holder == null) break
        } while (true)
        // Runs on every normal exit before the object is built, as it does in the early return
        // above.
        composite.a(descriptor)
        // The seen bits tell the constructor which fields were decoded.
        return Credentials2(seen, key, value, null)
    }

    override fun serialize(encoder: Hh, self: Credentials2) {
        val descriptor: GD = descriptor
        encoder.b(descriptor).also {
            Credentials2.write(self, it, descriptor)
        }.a(descriptor)
    }

    /**
     * One entry per field, in index order.
     */
    override fun a(): Array<Gl<*>> {
        return arrayOf(In.b, In.b)
    }

    // The string table is stored encrypted in two parts; in each part every chunk
    // after the first is preceded by a char holding its length.
    private fun decodeStrings(): Array<String> {
        val strings = Array(6) { "" }
        var count = 0
        val parts = arrayOf("", "")
        // Part 0's first chunk is 7 chars and part 1's is 8. Keys 9 and 97 go with parts 0 and 1.
        val firstLengths = intArrayOf(7, 8)
        val keys = intArrayOf(9, 97)
        for (part in parts.indices) {
            val data = parts[part]
            var offset = 0
            var chunkLength = firstLengths[part]
            while (true) {
                strings[count++] = decode(keys[part], unmask(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= data.length) break
                chunkLength = data[offset].code
                offset++
            }
        }
        return strings
    }

    private fun unmask(chunk: String): CharArray {
        val chars = chunk.toCharArray()
        // Only one-char chunks take the extra XOR with 0x62.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x62).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // Index 7 wraps back to mix 89 because 7 % 7 = 0.
            val mix = when (index % 7) {
                0 -> 89
                1 -> 34
                2 -> 2
                3 -> 5
                4 -> 31
                5 -> 1
                else -> 98
            }
            chars[index] = (chars[index].code xor (key xor mix)).toChar()
        }
        return String(chars).intern()
    }
}
