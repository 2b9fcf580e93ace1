/*
 * Turns a token into a Value. Integers become NumericPart, and every other token is matched
 * case-insensitively against table strings, each match mapping to a fixed TextPart. The string
 * table is built once, on the object's first use, from two blocks that are split into
 * length-prefixed entries and XOR-decoded with per-block keys.
 */
package com.jetbrains.toolbox

object StringValueParser {
    private val strings = decodeStrings()

    fun parseValue(token: String): Value {
        // toIntOrNull accepts a leading sign, so "-5" becomes NumericPart(-5). Text such as "5.0",
        // or numbers beyond Int range, gives null and falls through to the text cases.
        val st = token.toIntOrNull()
        if (st != null) {
            return NumericPart(st)
        }
        // The first matching branch wins, so order decides the result if two table strings are
        // equal. Three spellings share one result, and anything unmatched maps to strings[9].
        return when {
            token.equals(strings[10], true) -> TextPart(strings[0])
            token.equals(strings[15], true) -> TextPart(strings[3])
            token.equals("", true) -> TextPart(strings[8])
            token.equals(strings[13], true) -> TextPart(strings[5])
            token.equals(strings[4], true) -> TextPart(strings[1])
            token.equals(strings[14], true) -> TextPart(strings[12])
            token.equals(strings[2], true) || token.equals(strings[16], true) || token.equals(strings[6], true) -> TextPart(strings[11])
            else -> TextPart(strings[9])
        }
    }

    // Decodes the string table: each block holds length-prefixed entries XOR-ed with its own key.
    private fun decodeStrings(): Array<String> {
        val out = arrayOfNulls<String>(17)
        val count = decodeBlock("", 7, 11, out, 0)
        decodeBlock("", 3, 119, out, count)
        @Suppress("UNCHECKED_CAST")
        return out as Array<String>
    }

    private fun decodeBlock(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
        var count = start
        var length = firstLength
        var offset = 0
        while (true) {
            out[count++] = decode(key, unmask(data.substring(offset, offset + length)))
            offset += length
            if (offset >= data.length) {
                return count
            }
            length = data[offset].code
            offset++
        }
    }

    private fun unmask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x13).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        val table = intArrayOf(96, 121, 75, 55, 21, 5, 19)
        for (i in chars.indices) {
            chars[i] = (chars[i].code xor (key xor table[i % 7])).toChar()
        }
        return String(chars).intern()
    }
}
