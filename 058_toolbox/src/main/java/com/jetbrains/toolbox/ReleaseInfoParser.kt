/*
 * Matches one release text against a regex built from a decoded pattern and exposes selected
 * capture groups as title, description, URL and checksum. The match runs once in the constructor,
 * so each getter only reads the stored result.
 */
package com.jetbrains.toolbox

/**
 * Extracts release fields from the groups of a regex match over the given text.
 */
class ReleaseInfoParser(source: String) {
    private val parser: Regex = Regex(strings[0])
    /**
     * matchEntire needs the whole source to match; otherwise parsed is null and every getter falls
     * back.
     */
    private val parsed: MatchResult? = parser.matchEntire(source)

    fun getTitle(): String {
        // Group 2 becomes the title, and a missing match or an unmatched group yields the empty
        // string instead of null.
        return this.parsed?.groups?.get(2)?.value ?: ""
    }

    fun getDescription(): String? {
        return this.parsed?.groups?.get(7)?.value
    }

    fun getUrl(): String? {
        return this.parsed?.groups?.get(8)?.value
    }

    fun getChecksum(): String? {
        return this.parsed?.groups?.get(11)?.value
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the obfuscated string table
        private fun decodeStrings(): Array<String> {
            val ax = Array(2) { "" }
            var count = 0
            val string = ""
            val length = string.length
            var chunkLength = 231
            var i = -1
            while (true) {
                i = i + 1
                val chars = string.substring(i, i + chunkLength).toCharArray().apply {
                    if (this.size < 2) {
                        this[0] = (this[0].code xor 0x39).toChar()
                    }
                }
                ax[count++] = decodeKeyImmediateArrayAssignment(119, chars)
                i += chunkLength
                if (i >= length) {
                    break
                }
                chunkLength = string[i].code
            }
            return ax
        }

        private fun decodeKeyImmediateArrayAssignment(decodedKey: Int, string: CharArray): String {
            var i = 0
            while (i < string.size) {
                val mask = when (i % 7) {
                    0 -> 26
                    1 -> 72
                    2 -> 91
                    3 -> 81
                    4 -> 105
                    5 -> 54
                    else -> 57
                }
                // Each char is xored with the key combined with one of seven masks chosen by
                // position; for example, at index 9, 9 % 7 = 2 selects mask 91.
                string[i] = (string[i].code xor (decodedKey xor mask)).toChar()
                i = 1 + i
            }
            return String(string).intern()
        }
    }
}
