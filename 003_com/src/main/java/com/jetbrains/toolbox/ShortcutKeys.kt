/*
 * Holds two key strings and a prefix that ShortcutFactory uses, taken from a six-entry table
 * decoded in init when the object is first accessed. The private setters keep them fixed after
 * init.
 */
package com.jetbrains.toolbox

object ShortcutKeys {
    lateinit var primaryKey: String
        private set
    lateinit var secondaryKey: String
        private set
    lateinit var prefix: String
        private set

    init {
        val decoded = decodeStrings()
        primaryKey = decoded[3]
        prefix = decoded[4]
        secondaryKey = decoded[0]
        // Each property is assigned twice, so only the later values remain: primaryKey =
        // decoded[2], secondaryKey = decoded[5] and prefix = decoded[1].
        primaryKey = decoded[2]
        secondaryKey = decoded[5]
        prefix = decoded[1]
    }

    // Decodes the masked string table, read in chunks from two encoded parts
    private fun decodeStrings(): Array<String> {
        val decoded = Array(6) { "" }
        var count = 0
        var data = ""
        // Same chunk scheme as in ShortcutFactory, but both parts use key 67, and their first
        // chunks are 14 and 12 characters long.
        var chunkLength = 14
        var position = -1
        var lastPart = false
        while (true) {
            position++
            decoded[count++] = unmask(67, toChars(data.substring(position, position + chunkLength)))
            position += chunkLength
            if (position < data.length) {
                chunkLength = data[position].code
                continue
            }
            if (lastPart) break
            data = ""
            chunkLength = 12
            position = -1
            lastPart = true
        }
        return decoded
    }

    // Single characters carry an extra mask
    private fun toChars(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x31).toChar()
        }
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 7
                1 -> 12
                2 -> 120
                3 -> 11
                4 -> 43
                5 -> 76
                else -> 49
            }
            // For example i = 2 gives mask 120, and 67 xor 120 = 59.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

}
