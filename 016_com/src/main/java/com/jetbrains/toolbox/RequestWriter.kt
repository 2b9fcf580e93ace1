/*
 * Acts as a function over fR that writes two named parameters onto the node it receives: the fR
 * captured at construction and the Boolean flag. Both parameter names come from a static table. It
 * is built once, when the companion is initialized, by splitting a packed constant into
 * length-prefixed chunks and decoding each one. invoke only forwards to writeParams, so an
 * instance can be passed wherever a (fR) -> Unit is expected.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class RequestWriter(private val request: fR, private val enabled: Boolean) : (fR) -> Unit {
    companion object {
        /**
         * The table has three slots; writeParams reads only slots 0 and 1.
         */
        private val keys: Array<String> = run {
            val result = arrayOfNulls<String>(3)
            unpack("", 6, 69, result, 0)
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        // Splits length-prefixed chunks out of a packed constant and decodes each one
        private fun unpack(packed: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var next = start
            var chunkLength = firstLength
            var pos = 0
            while (true) {
                // Chunk layout: the caller supplies the first length, and after each chunk one
                // char whose code is the next length. For example, with firstLength 6 and code 4
                // at index 6, the chunks are chars 0..5 and 7..10.
                into[next++] = decode(key, scramble(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                // The return value is the slot after the last one filled, so a later call can
                // continue in the same array.
                if (pos >= packed.length) return next
                chunkLength = packed[pos].code
                pos++
            }
        }

        // Prepares a packed constant for decoding
        private fun scramble(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6b).toChar()
            }
            return chars
        }

        // Decodes a packed constant with this class's key table
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 95
                    1 -> 71
                    2 -> 9
                    3 -> 59
                    4 -> 111
                    5 -> 17
                    else -> 107
                }
                // Each char is XORed with key combined with one of seven masks chosen by index, so
                // chars 0, 7 and 14 share a mask; running it twice on the same input restores it.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded names share one String instance.
            return String(chars).intern()
        }
    }

    override fun invoke(node: fR) {
        writeParams(node)
    }

    fun writeParams(node: fR) {
        // Order matters to readers of the node: the first name is paired with request, the second
        // with enabled.
        node.a(keys[0], request)
        node.a(keys[1], enabled)
    }
}
