/*
 * Holds an app bundle's name, identifier, version, target location and icon path, with equality
 * and hashing over all five and a toString that mixes them with entries of a companion string
 * table. That table is built once, when the companion initializes, from length-prefixed chunks of
 * two data strings.
 */
package com.jetbrains.toolbox

class AppBundleInfo(val bundleName: String, val bundleIdentifier: String, val version: String, val targetLocation: String,
                    val iconFilePath: String) {
    override fun toString(): String {
        // Uses table entries 6, 2, 3, 7 and 9; a null entry would print as the text null.
        return "${strings[6]}$bundleName${strings[2]}$bundleIdentifier${strings[3]}$version${strings[7]}$targetLocation${strings[9]}$iconFilePath"
    }

    companion object {
        // String table stored as length-prefixed chunks in two parts, the first decoded with key 42, the second with 47
        private val strings: Array<String?> = run {
            val result = arrayOfNulls<String>(10)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 16
            // Starting at -1 makes the loop-top increment land on 0 first, and later step past the
            // length char: a 16-char chunk spans 0..15, char 16 gives the next length, the next
            // chunk starts at 17.
            var index = -1
            var key = 42
            var secondPart = false
            while (true) {
                index++
                result[count++] = data.substring(index, index + chunkLength).decodeChars()
                    .decodeString(mutableListOf(10,54,87,112,112,13,86), key)
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (secondPart) break
                // Restarts with chunk length 12 and key 47; secondPart stops the loop after this
                // part.
                data = ""
                length = data.length
                chunkLength = 12
                index = -1
                key = 47
                secondPart = true
            }
            result
        }

        private fun CharArray.decodeString(k: List<Int>, s: Int) : String {
            // Each char is XORed with k at its index modulo k's size, then with s.
            return String(mapIndexed { i, it -> (it.code xor k[i%k.size] xor s).toChar()  }.toCharArray()).intern()
        }

        private fun String.decodeChars() = if (length<2) {
            toCharArray().also {
                it[0] = it[0].code.xor(86).toChar()
            }
        } else {
            toCharArray()
        }
    }

    override fun hashCode(): Int {
        var result = bundleName.hashCode()
        result = 31 * result + bundleIdentifier.hashCode()
        result = 31 * result + version.hashCode()
        result = 31 * result + targetLocation.hashCode()
        result = 31 * result + iconFilePath.hashCode()
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppBundleInfo) return false
        if (bundleName != other.bundleName) return false
        if (bundleIdentifier != other.bundleIdentifier) return false
        if (version != other.version) return false
        if (targetLocation != other.targetLocation) return false
        if (iconFilePath != other.iconFilePath) return false
        return true
    }
}
