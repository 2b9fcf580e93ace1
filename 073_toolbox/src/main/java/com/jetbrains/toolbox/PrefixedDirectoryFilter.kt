package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

/**
 * Only accepts directories whose names match a fixed prefix followed by the given pattern.
 */
internal class PrefixedDirectoryFilter
/**
 * Create a new prefixed filter based on a supplied pattern.
 * @param pattern The pattern to be used for matching
 */
internal constructor(private val pattern: String)
    : FileFilter {

    /** Accepts directories matching the predefined prefix and filter pattern.  */
    override fun accept(file: File): Boolean =
        file.isDirectory && file.name.matches(Regex(PREFIX + pattern.replace("", REPLACEMENT)))

    private companion object {
        /** Two packed segments; in each the first chunk has a fixed length, every later chunk is preceded by its length. */
        @Suppress("UNCHECKED_CAST")
        private val STRINGS: Array<String> = run {
            val strings = arrayOfNulls<String>(4)
            var count = 0
            for ((data, firstLength, key) in listOf(Triple("", 4, 82), Triple("", 2, 61))) {
                var chunkLength = firstLength
                var index = 0
                while (true) {
                    strings[count++] = decode(key, prepare(data.substring(index, index + chunkLength)))
                    index += chunkLength
                    if (index >= data.length) break
                    chunkLength = data[index].code
                    index++
                }
            }
            strings as Array<String>
        }

        /** Placed in front of the pattern in the regular expression. */
        private val PREFIX = STRINGS[2]

        /** Inserted by the pattern before building the regular expression. */
        private val REPLACEMENT = STRINGS[3]

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x17).toChar()
            }
            return chars
        }

        /** Unmasks one packed string with the given key and a repeating seven-value mask. */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 1
                    1 -> 2
                    2 -> 64
                    3 -> 39
                    4 -> 63
                    5 -> 75
                    else -> 23
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
