/*
 * Converts AuthToken to and from an encoded form with one element, the token at index 0. serialize
 * opens output for descriptor, lets AuthToken.writeSelf write the element, then calls
 * output.a(descriptor). deserialize reads either in one direct pass or through an index loop. It
 * records in bitMask0 which elements it saw and passes that mask to AuthToken's mask constructor,
 * which rejects a missing token. descriptor is built from strings, which must be set first, and
 * the declaration order ensures this.
 */
package com.jetbrains.toolbox.model

import c.b.Gj
import c.b.b.GB
import c.b.bo
import c.b.c.Hd
import c.b.c.Hf
import c.b.d.H5
import c.b.d.HJ
import c.b.d.HK
import c.b.d.Il

object AuthTokenSerializer : HJ<AuthToken> {
    private val strings = decodeStrings()

    /**
     * The element count 1 passed to H5 matches the single a call, which is given strings[0] and
     * false.
     */
    override val descriptor: GB = H5(strings[1], this, 1).apply {
        a(strings[0], false)
    }

    override fun b(): Array<Gj<*>> = HK.a(this)

    override fun serialize(encoder: Hf, value: AuthToken) {
        val output = encoder.b(descriptor)
        AuthToken.writeSelf(value, output, descriptor)
        output.a(descriptor)
    }

    override fun deserialize(decoder: Hd): AuthToken {
        // Read once; a null result makes the loop below run even after a direct read, and it also
        // makes the loop stop after element 0.
        val isUnmarshalling = FeedItem2.branchFlag()
        var bitMask0 = 0
        var local0: String? = null
        val input = decoder.e(descriptor)
        // When input.b() is true, element 0 is read without asking for an index, and bitMask0
        // becomes Int.MAX_VALUE, which sets bit 0 so the constructor accepts the token.
        val sequential = input.b()
        if (sequential) {
            local0 = input.i(descriptor, 0)
            bitMask0 = 2147483647
        }
        if (!sequential || isUnmarshalling == null) {
            loop@ while (true) {
                // input.b(descriptor) yields the next element index: -1 ends the loop, 0 reads the
                // token, and any other index throws bo(index).
                when (val index = input.b(descriptor)) {
                    // no more elements
                    -1 -> break@loop
                    0 -> {
                        local0 = input.i(descriptor, 0)
                        bitMask0 = bitMask0 or 1
                        if (isUnmarshalling == null) break@loop
                    }

                    else -> throw bo(index)
                }
            }
        }
        // Runs on every path that does not throw, after the last read.
        input.a(descriptor)

        // A mask without bit 0 makes the constructor throw; this happens, for example, when the
        // loop gets -1 at once.
        return AuthToken(bitMask0, local0, null)
    }

    override fun a(): Array<Gj<*>> {
        // One entry, matching the single element read with input.i.
        return arrayOf(Il.b)
    }

    // Builds the string table from two sources of length-prefixed chunks.
    @Suppress("UNCHECKED_CAST")
    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(5)
        // The second call continues at the index the first returns, within a five-slot table.
        val count = decodeChunks("", 4, 98, result, 0)
        decodeChunks("", 5, 116, result, count)
        return result as Array<String>
    }

    // The first chunk has the given length; every later chunk is preceded by a char holding its length.
    private fun decodeChunks(encoded: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var pos = 0
        while (true) {
            into[count++] = decode(key, encoded.substring(pos, pos + length))
            pos += length
            if (pos >= encoded.length) return count
            length = encoded[pos].code
            pos++
        }
    }

    private fun decode(key: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            // Only a one-char text gets this extra xor before the positional loop.
            chars[0] = (chars[0].code xor 0x2a).toChar()
        }
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 5
                1 -> 118
                2 -> 3
                3 -> 99
                4 -> 49
                5 -> 54
                else -> 42
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
