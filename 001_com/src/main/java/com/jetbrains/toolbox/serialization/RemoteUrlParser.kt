/*
 * Matches a remote URL string against a regular expression taken from a companion string pool and
 * exposes selected capture groups as user, host, port and path. The pool is filled once, on first
 * use of the class, by XOR-decoding chunks. Each instance runs one whole-string match at
 * construction, and the getters only read groups from that stored result. A source that does not
 * match therefore gives an empty user and null host, port and path.
 */
package com.jetbrains.toolbox.serialization

class RemoteUrlParser(source: String) {

    companion object {
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = arrayOfNulls<String>(2).also { pool ->
            readStrings("", 6, 5, pool, 0)
        } as Array<String>

        // Splits a blob of length-prefixed encoded chunks into the pool, starting at [start]
        private fun readStrings(blob: String, firstLength: Int, key: Int, pool: Array<String?>, start: Int): Int {
            // Each chunk after the first has its length in the single character just before it.
            // For example, firstLength 3 on "abc" + char(2) + "de" decodes "abc", reads length 2
            // at index 3, then decodes "de" and returns start + 2.
            var count = start
            var chunkLength = firstLength
            var index = -1
            while (true) {
                index++
                pool[count++] = decode(key, mask(blob.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= blob.length) {
                    return count
                }
                chunkLength = blob[index].code
            }
        }

        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only one-character chunks get this extra XOR before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x21).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The effective key is key XOR a salt picked by position modulo 7, so the pattern
                // repeats every seven characters.
                val salt = when (i % 7) {
                    0 -> 86
                    1 -> 116
                    2 -> 89
                    3 -> 4
                    4 -> 95
                    5 -> 124
                    else -> 33
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    private val tokenizer: Regex = Regex(strings[1])

    /**
     * This is null unless the whole source matches.
     */
    private val match: MatchResult? = tokenizer.matchEntire(source)

    val user: String
        get() = match?.groups?.get(2)?.value ?: ""

    val host: String?
        get() = match?.groups?.get(7)?.value

    val port: String?
        get() = match?.groups?.get(8)?.value

    val path: String?
        get() = match?.groups?.get(11)?.value
}
