/*
 * Holds two immutable strings with value-based equality, hashing and a text form. equals and
 * hashCode both use algorithm and value, so pairs with equal fields compare equal and hash alike,
 * as hash-based collections require. toString joins the fields with entries from a four-slot
 * string table that the companion builds once, using the same chunked xor scheme with its own keys
 * and masks.
 */
package com.jetbrains.toolbox

class KeyValuePair(
    val algorithm: String,
    val value: String
) {
    companion object{
        private val messages = decodeMessages()

        // Builds the string table from two encoded blocks, each decoded with its own key
        private fun decodeMessages(): Array<String> {
            val data = arrayOfNulls<String>(4)
            var i = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 3
            var position = -1

            outer@ while (true) {
                var key = 38
                ++position
                var chunk = encoded.substring(position, position + chunkLength)
                var secondPart = false
                while (true) {
                    val chars = chunk.toCharArray()
                    // A one-character chunk gets an extra xor with 8 before the per-index masks.
                    if (chars.size < 2) chars[0] = (chars[0].toInt() xor 8).toChar()
                    data[i++] = decodeString(key, chars)
                    position += chunkLength
                    if (position < length) {
                        chunkLength = encoded[position].toInt()
                        if (!secondPart) continue@outer
                    } else if (secondPart) {
                        break@outer
                    } else {
                        encoded = ""
                        length = encoded.length
                        chunkLength = 5
                        position = -1
                    }
                    // Every second-block chunk is decoded with key 117 instead of 38.
                    key = 117
                    ++position
                    chunk = encoded.substring(position, position + chunkLength)
                    secondPart = true
                }
            }
            return data as Array<String>
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val ch = chars[index]
                val mask: Int = when (index % 7) {
                    0 -> 66
                    1 -> 3
                    2 -> 61
                    3 -> 31
                    4 -> 39
                    5 -> 25
                    else -> 8
                }
                chars[index] = (ch.toInt() xor (key xor mask)).toChar()
            }
            return (String(chars) as java.lang.String).intern()
        }
    }

    /**
     * Only slots 3 and 1 of the table are used here.
     */
    override fun toString(): String = messages[3] + algorithm + messages[1] + value + ""

    override fun hashCode(): Int {
        var result = algorithm.hashCode()
        // For example, if the field hashes are 1 and 2, the result is 31 * 1 + 2 = 33.
        result = 31 * result + value.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is KeyValuePair -> false
            else -> algorithm == other.algorithm && value == other.value
        }
    }
}
