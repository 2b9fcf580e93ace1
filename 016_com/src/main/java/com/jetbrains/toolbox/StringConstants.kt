package com.jetbrains.toolbox

object StringConstants {
    @JvmStatic
    val primaryText: String

    @JvmStatic
    val secondaryText: String

    @JvmStatic
    val tertiaryText: String

    init {
        // The texts are stored encoded and decoded once when the object is loaded
        val decoded = ArrayList<String>(6)
        decodeBlob("", 14, 39, decoded)
        decodeBlob("", 21, 62, decoded)
        primaryText = decoded[2]
        secondaryText = decoded[0]
        tertiaryText = decoded[5]
    }

    // Splits the blob into segments; each following segment's length is stored in the char after the previous one
    private fun decodeBlob(blob: String, firstLength: Int, key: Int, target: MutableList<String>) {
        var length = firstLength
        var index = -1
        while (true) {
            index++
            target.add(decode(key, prepare(blob.substring(index, index + length))))
            index += length
            if (index >= blob.length) return
            length = blob[index].toInt()
        }
    }

    private fun prepare(part: String): CharArray {
        val chars = part.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].toInt() xor 0x5d).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 102
                1 -> 127
                2 -> 103
                3 -> 38
                4 -> 35
                5 -> 87
                else -> 93
            }
            chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
