/*
 * Splits a remote URL into parts by matching the whole text against one pattern taken from the
 * class's decoded string table, then exposes selected capture groups as properties. The match runs
 * once in the constructor, and each property only reads its group from the stored result. A source
 * that doesn't match leaves path as "" and the other properties null.
 */
package com.jetbrains.toolbox.model

class RemoteUrlParser(source: String) {
    private val parser: Regex
    private val parsedUrl: MatchResult?

    init {
        this.parser = Regex(strings[1])
        // matchEntire needs the whole source to fit the pattern; a partial fit gives null.
        this.parsedUrl = this.parser.matchEntire(source)
    }

    /**
     * Group 2 falls back to "" when there was no match or the group took no part in it.
     */
    val path: String
        get() = this.parsedUrl?.groups?.get(2)?.value ?: ""


    /**
     * Groups 7, 8 and 11 stay null when they are absent, so two URLs that both lack a group
     * compare as equal.
     */
    val revision: String?
        get() = this.parsedUrl?.groups?.get(7)?.value


    val branch: String?
        get() = this.parsedUrl?.groups?.get(8)?.value


    val tag: String?
        get() = this.parsedUrl?.groups?.get(11)?.value


    companion object {

        // Strings are stored encoded and decoded once when the class is loaded.
        private val strings: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(2)
            // Fills the table from index 0 with the given first length and key.
            unpackStrings("", 6, 77, decoded, 0)
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        // Each entry is preceded by its length; the first length is given separately.
        private fun unpackStrings(blob: String, firstLength: Int, key: Int, into: Array<String?>, start: Int): Int {
            var next = start
            var length = firstLength
            var offset = -1
            // Offset starts at -1, so each round first steps past the length character and then
            // decodes the next length characters. It stops at the end of the blob and returns the
            // next free index, so a second call can continue from there.
            while (true) {
                offset++
                into[next++] = decodeString(key, prepareChars(blob.substring(offset, offset + length)))
                offset += length
                if (offset >= blob.length) {
                    return next
                }
                length = blob[offset].code
            }
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Single-character entries get one extra xor before the general decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7f).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 1
                    1 -> 117
                    2 -> 43
                    3 -> 69
                    4 -> 68
                    5 -> 91
                    else -> 127
                }
                // Each character is xored with the key xored with a mask that repeats every 7
                // indices.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
