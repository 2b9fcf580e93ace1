/*
 * Holds a target location and an icon path, compared and hashed by both. Its toString wraps them
 * in two entries of a companion string table, which is filled once, when the companion
 * initializes, by walking length-prefixed chunks of two data strings.
 */
package com.jetbrains.toolbox

class DesktopShortcut(val targetLocation: String, val iconFilePath: String) {
    /**
     * Entry 1 comes before targetLocation and entry 0 before iconFilePath; entries 2 and 3 go
     * unread here.
     */
    override fun toString(): String = "${strings[1]}$targetLocation${strings[0]}$iconFilePath"

    companion object {
        // String table stored as length-prefixed chunks in two parts, the first decoded with key 109, the second with 111
        private val strings: Array<String?> = run {
            val result = arrayOfNulls<String>(4)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 15
            var index = -1
            var key = 109
            var secondPart = false
            while (true) {
                index++
                result[count++] = data.substring(index, index + chunkLength).decodeChars()
                    .decodeString(mutableListOf(77,123,62,29,69,14,79), key)
                index += chunkLength
                // A cursor still inside the data means another chunk follows, and its length is
                // the code of the char at the cursor.
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (secondPart) break
                data = ""
                length = data.length
                chunkLength = 12
                index = -1
                key = 111
                secondPart = true
            }
            result
        }

        private fun CharArray.decodeString(k: List<Int>, s: Int) : String {
            // The seven k values repeat every seven chars, so the char at index 8 takes k[1],
            // which is 123, before the XOR with s.
            return String(mapIndexed { i, it -> (it.code xor k[i%k.size] xor s).toChar()  }.toCharArray()).intern()
        }

        private fun String.decodeChars() = if (length<2) {
            toCharArray().also {
                // Only a one-char chunk gets this extra XOR with 79 before decodeString.
                it[0] = it[0].code.xor(79).toChar()
            }
        } else {
            toCharArray()
        }
    }

     override fun hashCode(): Int {
        // For target hash t and icon hash i the result is 31*t + i.
        var result = targetLocation.hashCode()
        result = 31 * result + iconFilePath.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is DesktopShortcut) return false
        if (targetLocation != other.targetLocation) return false
        if (iconFilePath != other.iconFilePath) return false
        return true
    }
}
