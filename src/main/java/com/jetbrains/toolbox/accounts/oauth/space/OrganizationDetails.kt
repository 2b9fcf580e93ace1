/*
 * Holds an organization's name and optional logo URL as an immutable data class, with a custom
 * toString that puts table text around both fields. The table is decoded once in the companion. It
 * uses length-prefixed segments and a per-position XOR that repeats every seven characters.
 */
package com.jetbrains.toolbox.accounts.oauth.space

/**
 * Name and logo URL of a Space organization.
 */
data class OrganizationDetails(
    val name: String,
    val logoUrl: String?
) {
    /**
     * Replaces the generated data-class toString. Entries 3 and 0 go before name and logoUrl, and
     * a null logoUrl shows as the text "null", as StringBuilder appends it.
     */
    override fun toString(): String {
        return StringBuilder()
            .append(decodedStrings[3])
            .append(name)
            .append(decodedStrings[0])
            .append(logoUrl)
            .append("")
            .toString()
    }

    companion object {

        /**
         * Four entries, decoded once when the companion loads.
         */
        private val decodedStrings: Array<String> = decodeAll()

        // Two encoded blocks, each a run of length-prefixed segments sharing one key
        private fun decodeAll(): Array<String> {
            val result = Array(4) { "" }
            var count = 0
            val blocks = arrayOf("", "")
            val firstLengths = intArrayOf(10, 4)
            val keys = intArrayOf(66, 84)
            for (block in blocks.indices) {
                val data = blocks[block]
                var segmentLength = firstLengths[block]
                var index = 0
                while (true) {
                    result[count++] = decodeString(keys[block], toChars(data.substring(index, index + segmentLength)))
                    index += segmentLength
                    if (index >= data.length) break
                    // The char after each segment holds the next segment's length as its code.
                    segmentLength = data[index].code
                    index++
                }
            }
            return result
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A one-char segment is first XORed with 6.
                chars[0] = (chars[0].code xor 6).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 7
                    1 -> 105
                    2 -> 97
                    3 -> 15
                    4 -> 27
                    5 -> 109
                    else -> 6
                }
                // Each char is XORed with key xor the mask for its position mod 7.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
