/*
 * Produces a name for an environment from a stored record. A non-empty stored value that passes
 * FileUtils.isValidName is preferred. Otherwise the name is built from the latest release version
 * plus a suffix derived from the product name. On Windows a table suffix is appended.
 * RequestBuilder also calls buildFullName directly.
 */
package com.jetbrains.toolbox

class NameBuilder(private val source: Storage) {

    fun resolveName(env: EnvUtils): String? {
        // When no record is stored for env, the result is null without attempting buildFullName.
        return source.loadById(env)?.let { product ->
            val name = product.a(strings[7]).nonEmpty()?.takeIf(FileUtils::isValidName) ?: buildFullName(env) ?: return null
            if (PlatformInfo.isWindows) "$name${strings[0]}" else name
        }
    }

    fun buildFullName(env: EnvUtils): String? {
        // The result is null unless env is installed, has a latest release, and that release has a
        // latestVersion.
        return env.takeIf { it.isInstalled }
            ?.manifest
            ?.latestRelease
            ?.let { res ->
                val suffix = when {
                    // One specific product name gets no suffix at all.
                    env.productName == strings[8] -> ""
                    // Names with the table prefix lose exactly three leading characters, so a
                    // seven-character name keeps its last four.
                    env.productName.startsWith(strings[6]) -> env.productName.substring(3)
                    else -> env.productName
                }
                // The suffix is appended with no separator, so version "2.1" with suffix "Ide"
                // gives "2.1Ide".
                res.latestVersion?.let { it + suffix }
            }
    }

    private companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the string table from its encoded blocks.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(9)
            // Nine slots are filled by two blocks, with the second starting where the first
            // stopped.
            val next = decodeBlock("", 4, 109, result, 0)
            decodeBlock("", 17, 62, result, next)
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun decodeBlock(data: String, firstLength: Int, key: Int, result: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var index = 0
            while (true) {
                result[count++] = decrypt(key, decodeChars(data.substring(index, index + length)))
                index += length
                if (index >= data.length) {
                    return count
                }
                length = data[index].code
                index++
            }
        }

        private fun decrypt(key: Int, chars: CharArray) : String {
            return buildString {
                String(chars).forEachIndexed { index, char ->
                    val uniqueKey = when (index % 7) {
                        // The rotating mask is combined with the key, so position 0 with key 109
                        // uses 109 xor 48 = 93.
                        0 -> 48
                        1 -> 76
                        2 -> 4
                        3 -> 20
                        4 -> 53
                        5 -> 95
                        else -> 39
                    }
                    append((char.code xor (key xor uniqueKey)).toChar())
                }
            }.intern()
        }

        private fun decodeChars(data: String): CharArray {
            val chars = data.toCharArray()
            // A single-char entry is first XORed with 0x27.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x27).toChar()
            return chars
        }
    }
}
