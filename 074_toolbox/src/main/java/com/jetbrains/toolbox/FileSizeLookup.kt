/*
 * Measures the size of one directory and serves as the mapping function of a computeIfAbsent call.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

/**
 * The key passed by the map is ignored, and the size always comes from the path given at
 * construction. FeedStore therefore passes the same path as both the key and the constructor
 * argument.
 */
internal class FileSizeLookup(private val path: String) : Function<String, Long> {
    override fun apply(key: String): Long {
        val root = File(path)
        return FileUtils.directorySize(root)
    }

    companion object {
        private val paramMessage: String = decode(81, prepare(""))

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4e).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed with the key combined with a value chosen by its index modulo 7,
         * and the result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mix = when (i % 7) {
                    0 -> 23
                    1 -> 106
                    2 -> 79
                    3 -> 80
                    4 -> 2
                    5 -> 112
                    else -> 78
                }
                chars[i] = (chars[i].code xor (key xor mix)).toChar()
            }
            return String(chars).intern()
        }
    }
}
