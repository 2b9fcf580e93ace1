/*
 * A value type that pairs a target string with a description. Equality and hashing both use the
 * two fields. toString places them between fixed text pieces taken from a table that is decoded
 * when the class is initialized.
 */
package com.jetbrains.toolbox

internal class TargetDescriptor(val target: String, val description: String) {

    companion object {
        private val strings: Array<String?> = decodeStrings()

        // Unpacks the length-prefixed blocks into the string table.
        private fun decodeStrings(): Array<String?> {
            // Four slots, filled from two packed blocks that each have their own starting chunk
            // length and key. More than four chunks in total would overflow the array.
            val result = arrayOfNulls<String>(4)
            var count = 0
            var packed = ""
            var chunkLength = 15
            var key = 82
            var pos = -1
            var secondPart = false
            while (true) {
                // The first chunk starts at index 0 with length 15. Each later step skips the
                // one-character length prefix.
                pos++
                result[count++] = decryptString(key, decodeKey(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < packed.length) {
                    chunkLength = packed[pos].code
                } else if (!secondPart) {
                    // the second block uses its own key
                    secondPart = true
                    packed = ""
                    chunkLength = 11
                    key = 11
                    pos = -1
                } else {
                    return result
                }
            }
        }

        private fun decodeKey(s: String): CharArray {
            val charArray = s.toCharArray()
            if (charArray.size < 2) {
                charArray[0] = (charArray[0].code xor 22).toChar()
            }
            return charArray
        }

        private fun decryptString(key: Int, charArray: CharArray): String {
            var index = 0
            while (index < charArray.size) {
                val c = charArray[index]
                val mask = when (index % 7) {
                    0 -> 90
                    1 -> 106
                    2 -> 102
                    3 -> 83
                    4 -> 36
                    5 -> 126
                    else -> 22
                }
                charArray[index] = (c.code xor (key xor mask)).toChar()
                index = index + 1
            }
            return String(charArray).intern()
        }
    }

    override fun toString(): String {
        val builder = StringBuilder()
        // The output reads strings[0], then target, then strings[1], then description.
        builder.append(strings[0]).append(target).append(strings[1]).append(description).append("")

        return builder.toString()
    }

    override fun hashCode(): Int {
        // The hash is target's hash times 31 plus description's hash. Swapping the two strings
        // usually changes it.
        val i = target.hashCode() * 31
        return i + description.hashCode()
    }

    override fun equals(o: Any?): Boolean {
        if (this === o) {
            return true
        }
        // The class is not open, so only TargetDescriptor instances can pass this check.
        if (o !is TargetDescriptor
        ) {
            return false
        }
        val q = o
        // The same two fields are compared here as in hashCode, so objects that are equal always
        // share a hash.
        return target == q.target && description == q.description
    }
}
