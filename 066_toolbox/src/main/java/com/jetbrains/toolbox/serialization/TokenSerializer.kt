/*
 * Converts Token values to and from encoders and decoders through a descriptor with a single
 * element at index 0. serialize passes Token.write the output from encoder.b and then calls
 * output.a. deserialize reads the string at index 0 and records it in a bit mask. After input.a,
 * it passes both to Token's three-argument constructor.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il

object TokenSerializer : HJ<Token> {
    private val strings: Array<String> = run {
        val output = Array<String>(5) {
            ""
        }
        var pos = 0
        var target = ""
        var length = target.length
        var pos2 = -1
        var range = 26
        var range2 = 40
        var second = false
        while (true) {
            pos2 += 1
            val r = target.substring(pos2, pos2 + range)
            output[pos++] = decodeString(range2, toXorChars(r))
            pos2 += range
            if (pos2 < length) {
                range = target[pos2].code
                continue
            }
            if (second) {
                break
            }
            // the second block is decoded with its own key
            target = ""
            length = target.length
            range = 7
            pos2 = -1
            range2 = 60
            second = true
        }
        output
    }

    override val descriptor: GB = run {
        // The element count 1 matches the single a call and index 0, the only index deserialize
        // accepts.
        val descriptor = H5(strings[0], this, 1)
        descriptor.a(strings[2], true)
        descriptor
    }

    /**
     * There is a single entry, Il.b, for the one index.
     */
    override fun a(): Array<Gj<*>> = arrayOf(Il.b)

    override fun b(): Array<Gj<*>> = HK.a(this)

    override fun serialize(encoder: Hf, value: Token) {
        val descriptor = descriptor
        val output = encoder.b(descriptor)
        Token.write(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Hd): Token {
        val marker = Preamble.marker()
        val descriptor = descriptor
        var set = 0
        var value: String? = null
        val input = decoder.e(descriptor)

        run {
            // When input.b() is true, the value is read at once and set becomes Int.MAX_VALUE; a
            // non-null marker then skips the index loop.
            if (input.b()) {
                value = input.i(descriptor, 0)
                set = Int.MAX_VALUE
                if (marker != null) return@run
            }

            while (true) {
                val index = input.b(descriptor)
                // -1 ends reading, 0 reads the value and sets bit 1, and any other index throws
                // bo(index).
                when (index) {
                    -1 -> break
                    0 -> {
                        value = input.i(descriptor, 0)
                        set = set or 1
                        if (marker != null) continue
                    }
                    else -> throw bo(index)
                }
                break
            }
        }
        input.a(descriptor)

        // set is 1 after an index-0 read, 0 if -1 came first, and Int.MAX_VALUE after the
        // input.b() path.
        return Token(set, value, null)
    }

    private fun toXorChars(source: String): CharArray {
        val chars = source.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 5).toChar()
        }
        return chars
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in 0 until chars.size) {
            val v = chars[i]
            var k = key
            k = when (i % 7) {
                // 'D' and 'A' serve only as character codes here; with key 40 at i = 2, the char
                // is XORed with 40 xor 4 = 44.
                0 -> k xor 'D'.code
                1 -> k xor 'A'.code
                2 -> k xor 4
                3 -> k xor 23
                4 -> k xor 10
                5 -> k xor 24
                else -> k xor 5
            }
            chars[i] = (v.code xor k).toChar()
        }
        return String(chars).intern()
    }
}
