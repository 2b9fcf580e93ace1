/*
 * Maps one version segment to a VersionComponent. Integers become IntVersionComponent, and known
 * words map to fixed labels from a string table decoded when the object is initialized.
 */
package com.jetbrains.toolbox

object ValueParser {
    private val strings: Array<String> = buildStrings()

    // Decodes the string table in two passes, each with its own seed
    private fun buildStrings(): Array<String> {
        val result = Array<String>(17) { "" }
        var index = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 7
        var pos = -1
        l1@ while (true) {
            var seed = 102
            pos++
            var chunk = encoded.substring(pos, pos + chunkLength)
            var phase = -1
            while (true) {
                val decoded = decrypt(seed, toXorChars(chunk))
                if (phase == 0) {
                    result[index++] = decoded
                    pos += chunkLength
                    if (pos < length) {
                        chunkLength = encoded[pos].code
                    } else {
                        return result
                    }
                } else {
                    result[index++] = decoded
                    pos += chunkLength
                    if (pos < length) {
                        chunkLength = encoded[pos].code
                        continue@l1
                    }
                    encoded = ""
                    length = encoded.length
                    chunkLength = 7
                    pos = -1
                }
                seed = 87
                pos++
                chunk = encoded.substring(pos, pos + chunkLength)
                phase = 0
            }
        }
    }

    /**
     * The integer check comes first, so "007" gives IntVersionComponent(7). Input is not trimmed,
     * so " 1" falls through to the word checks. Word checks ignore case and the first match wins.
     * Three different words share strings[14], and any unmatched text becomes strings[7].
     */
    fun parse(s: String): VersionComponent {
        val integer = s.toIntOrNull()
        return when {
            integer != null -> IntVersionComponent(integer)
            s.equals(strings[3], true) -> StringVersionComponent(strings[10])
            s.equals(strings[8], true) -> StringVersionComponent(strings[15])
            s.equals("", true) -> StringVersionComponent(strings[11])
            s.equals(strings[5], true) -> StringVersionComponent(strings[0])
            s.equals(strings[6], true) -> StringVersionComponent(strings[16])
            s.equals(strings[12], true) -> StringVersionComponent(strings[4])
            s.equals(strings[9], true) || s.equals(strings[2], true) || s.equals(
                strings[13],
                true
            ) -> StringVersionComponent(strings[14])

            else -> StringVersionComponent(strings[7])
        }
    }

    private fun toXorChars(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            // A one-character string is XORed with 0x11 before decrypt runs, and longer strings
            // are left unchanged.
            chars[0] = (chars[0].code xor 0x11).toChar()
        }
        return chars
    }

    private fun decrypt(seed: Int, chars: CharArray): String {
        for (pos in chars.indices) {
            val key = when (pos % 7) {
                0 -> 109
                1 -> 106
                2 -> 95
                3 -> 50
                4 -> 88
                5 -> 115
                else -> 17
            }
            // With seed 102, position 0 uses key 109, so the mask is 102 xor 109 = 11.
            chars[pos] = (chars[pos].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
