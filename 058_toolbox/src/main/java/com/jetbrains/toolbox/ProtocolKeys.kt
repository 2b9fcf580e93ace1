/*
 * Holds the three strings that ProcessSpecFactory uses as the primary and secondary data keys and
 * as the id prefix. They are decoded once, when the object initializes, by the same chunked XOR
 * walk as the factory's string table, with its own keys, masks and six slots. The setters are
 * private, so the values fixed in init are the ones every caller sees.
 */
package com.jetbrains.toolbox

object ProtocolKeys {
    var primaryKey: String
        private set

    var secondaryKey: String
        private set

    var prefix: String
        private set

    // Decodes the key strings.
    init {
        val strings = Array(6) { "" }
        var index = 0
        var data = ""
        var length = "".length
        var chunkLength = 14
        var pos = -1
        // The first source is read with key 44 and choice -1, and a second source with key 64 and
        // choice 0. The first chunks have lengths 14 and 21; after each chunk, the length char
        // that follows it sets the next length.
        outer@ while (true) {
            var key = 44
            pos++
            var chunk = data.substring(pos, pos + chunkLength)
            var choice = -1
            while (true) {
                val decodedKey = decodeString(key, toXorChars(chunk))
                when (choice) {
                    0 -> {
                        strings[index++] = decodedKey
                        pos += chunkLength
                        if (pos < length) {
                            chunkLength = data[pos].code
                        } else {
                            break@outer
                        }
                    }
                    else -> {
                        strings[index++] = decodedKey
                        pos += chunkLength
                        if (pos < length) {
                            chunkLength = data[pos].code
                            continue@outer
                        }
                        data = ""
                        length = "".length
                        chunkLength = 21
                        pos = -1
                    }
                }
                key = 64
                pos++
                chunk = data.substring(pos, pos + chunkLength)
                choice = 0
            }
        }

        primaryKey = strings[1]
        secondaryKey = strings[0]
        prefix = strings[3]

        // These assignments run last, so the three properties end up holding slots 4, 5 and 2.
        primaryKey = strings[4]
        secondaryKey = strings[5]
        prefix = strings[2]
    }

    private fun toXorChars(xorable: String): CharArray {
        val charArray = xorable.toCharArray()
        if (charArray.size < 2) {
            // One-char chunks are XORed with 5 first; longer ones are left as they are.
            charArray[0] = (charArray[0].code xor 5).toChar()
        }
        return charArray
    }

    private fun decodeString(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 116
                1 -> 62
                2 -> 94
                3 -> 92
                4 -> 36
                5 -> 56
                else -> 5
            }
            // Example: with key 64 the char at index 3 uses mask 92, so it is XORed with 64 xor 92
            // = 28.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
