/*
 * Holds one label string that is filled once, when the object is first used. The init block cuts a
 * packed string into chunks, runs each through a position-keyed xor, and stores a decoded entry in
 * label.
 */
package com.jetbrains.toolbox

object ResourceStrings {
    var label: String
        private set

    /**
     * Only a one-character chunk gets an extra xor on its single character before the positional
     * pass; longer input is returned unchanged.
     */
    private fun String.toCharsForDecode(): CharArray {
        val chars = toCharArray()
        if (chars.size < 2) {
            val c = chars[0].code xor 0x4E

            chars[0] = c.toChar()
        }
        return chars
    }

    // Reverses the per-position xor applied to the packed string table.
    private fun decodeChars(key: Int, chars: CharArray): String {
        var index = 0
        while (chars.size > index) {
            val code = chars[index].code
            val mask = when (index % 7) {
                0 -> 81
                1 -> 26
                2 -> 33
                3 -> 73
                4 -> 19
                5 -> 109
                else -> 78
            }
            chars[index] = (code xor (key xor mask)).toChar()
            index++
        }

        return String(chars).intern()
    }

    init {
        val strings = arrayOf("", "")
        val data: String = ""
        var index = 0
        var chunk = '?'.code
        var pos = -1

        while (true) {
            // The first chunk's length is preset above; each later chunk's length is the character
            // just before it, which the pos++ skips.
            pos++
            strings[index++] = decodeChars(88, data.substring(pos, pos + chunk).toCharsForDecode())
            pos += chunk
            if (pos >= data.length) {
                break
            }
            chunk = data[pos].code
        }

        label = strings[1]
        label = strings[0]
    }
}
