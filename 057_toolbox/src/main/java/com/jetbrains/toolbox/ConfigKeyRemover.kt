/*
 * Removes one option from a SettingsFile, where the option's key is taken from a string table
 * decoded once, on the object's first use. The decode loop cuts the text into chunks, each length
 * read from the text itself, and XORs every char with the key combined with a mask chosen by its
 * position modulo 7. Calling the object as a function and calling process do the same thing.
 */
package com.jetbrains.toolbox

object ConfigKeyRemover : (SettingsFile) -> Unit {
    // Each encoded chunk is preceded by its length; the first length is fixed.
    private val decodedStrings: Array<String> = run {
        val encoded = ""
        val result = arrayOfNulls<String>(2)
        var count = 0
        var chunkLength = 22
        var pos = -1
        while (true) {
            pos++
            result[count++] = decodeString(42, toCharArrayDecoded(encoded.substring(pos, pos + chunkLength)))
            pos += chunkLength
            if (pos >= encoded.length) break
            // The char just past a chunk gives the next chunk's length, and the pos++ at the top
            // of the loop then skips over that char.
            chunkLength = encoded[pos].code
        }
        @Suppress("UNCHECKED_CAST")
        result as Array<String>
    }

    override fun invoke(settingsFile: SettingsFile) {
        process(settingsFile)
    }

    fun process(settingsFile: SettingsFile) {
        settingsFile.removeOption(decodedStrings[0])
    }

    private fun toCharArrayDecoded(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) cs[0] = (cs[0].code xor 0x4b).toChar()
        return cs
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every seven chars; for example, chars 0 and 7 are XORed with 42 xor
            // 118, which is 92.
            val j =
                key xor when (i % 7) {
                    0 -> 118
                    1 -> 80
                    2 -> 28
                    3 -> 125
                    4 -> 11
                    5 -> 15
                    else -> 75
                }
            chars[i] = (chars[i].code xor j).toChar()
        }
        return String(chars).intern()
    }
}
