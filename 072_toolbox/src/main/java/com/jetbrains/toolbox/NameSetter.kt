/*
 * Turns a name into a result posted through the router. setName builds an object from two pairs,
 * one holding the id of the router's bus and one holding the name. It passes that object, with a
 * decoded key, to CommandRouter.addResultStatic. invoke forwards to setName, so the class can be
 * used as a (String) -> Unit. Its four strings come from two packed blobs that are decoded once
 * into a companion table.
 */
package com.jetbrains.toolbox

class NameSetter(private val router: CommandRouter) : (String) -> Unit {
    override fun invoke(name: String) {
        setName(name)
    }

    fun setName(name: String) {
        CommandRouter.addResultStatic(router, strings[1], objectOf(strings[2] to CommandRouter.getBus(router).getId(), strings[3] to name))
    }

    private companion object {
        // Both packed blobs are decoded in order, each with its own key
        private val strings = Array(4) { "" }.also { out ->
            val next = unpack("", 2, 105, out, 0)
            // Starting at the index returned by the first call places the second blob's strings
            // after the first's instead of writing over them.
            unpack("", 8, 36, out, next)
        }

        // Walks the length-prefixed segments of a packed blob and decodes each into out
        private fun unpack(packed: String, firstLength: Int, key: Int, out: Array<String>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                out[count++] = decode(key, flip(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) {
                    return count
                }
                length = packed[pos].code
                pos++
            }
        }

        private fun flip(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                // This XOR with 0x40 only touches single-character segments.
                chars[0] = (chars[0].code xor 0x40).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 53
                    1 -> 60
                    2 -> 37
                    3 -> 34
                    4 -> 18
                    5 -> 50
                    else -> 64
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
