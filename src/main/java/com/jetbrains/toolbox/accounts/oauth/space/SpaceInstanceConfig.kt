/*
 * Holds a Space instance address whose default is read from a string table that is decoded once,
 * when the companion initializes. unpack walks the packed text entry by entry, toChars adjusts
 * single-char entries, and decode applies a position-dependent XOR, returning interned strings.
 */
package com.jetbrains.toolbox.accounts.oauth.space

/**
 * The default reads index 1, so the table must hold at least two entries.
 */
class SpaceInstanceConfig(val instanceUrl: String = strings[1]) {

    companion object {
        // String table, unpacked from one encoded block when the class is initialized
        private val strings: Array<String> = unpack("", 11, 46)

        // Each entry after the first is prefixed by one char holding its length
        private fun unpack(packed: String, firstLength: Int, key: Int): Array<String> {
            val out = ArrayList<String>()
            var start = 0
            var length = firstLength
            while (true) {
                out.add(decode(key, toChars(packed.substring(start, start + length))))
                start += length
                // The loop ends when start reaches the end of packed. For example, with
                // firstLength 3, three chars, a length char of 2 and two more chars, it reads two
                // entries and stops at start 6.
                if (start >= packed.length) break
                length = packed[start].code
                start++
            }
            return out.toTypedArray()
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a one-char entry gets this extra XOR with 0x6a before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x6a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven positions, so index 8 uses 18 and its char is XORed
                // with key xor 18.
                val mask = when (index % 7) {
                    0 -> 12
                    1 -> 18
                    2 -> 78
                    3 -> 105
                    4 -> 41
                    5 -> 46
                    else -> 106
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
