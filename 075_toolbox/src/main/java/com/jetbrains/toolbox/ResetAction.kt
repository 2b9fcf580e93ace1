/*
 * Resets state through the command router. It first stores an empty JSON object under the first
 * decoded key, then resets the router's environment. Both steps run, in that order, on every call.
 * The three-entry key table is decoded once, when the companion is first used.
 */
package com.jetbrains.toolbox

internal class ResetAction(private val commandRouter: CommandRouter) : (ItemId) -> Unit {
    override fun invoke(itemId: ItemId) = reset(itemId)

    fun reset(itemId: ItemId) {
        // The state entry is replaced with an empty object before reset() runs on the environment.
        commandRouter.putState(strings[0], JsonUtils.objectOf())
        commandRouter.getEnvironment().reset()
    }
    companion object {
        // Encrypted string table, decoded from one length-prefixed block
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val values = arrayOfNulls<String>(3)
            var index = 0
            val source = ""
            val length = source.length
            // The first segment is 18 chars; later lengths are read from the char code that
            // follows each segment.
            var segment = 18
            var pos = -1
            while (true) {
                pos++
                values[index++] = decodeString(44, toXorChars(source.substring(pos, pos + segment)))
                pos += segment
                if (pos >= length) break
                segment = source[pos].code
            }
            values as Array<String>
        }
        /**
         * Each char is XORed in place with 44 xor a mask cycling on index % 7, and the result is
         * interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 12
                    1 -> 6
                    2 -> 8
                    3 -> 98
                    4 -> 60
                    5 -> 61
                    else -> 11
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
        private fun toXorChars(s: String): CharArray {
            // A single-char segment gets an extra XOR with 11 before decoding.
            val c = s.toCharArray()
            if (c.size < 2) c[0] = (c[0].code xor 11).toChar()
            return c
        }
    }
}
