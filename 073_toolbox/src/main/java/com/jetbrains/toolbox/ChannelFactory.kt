/*
 * Adapts the four constructor values into a Function from File to Channel. Each apply call builds
 * a new Channel from the stored flag, file, title and path, with false as the last argument,
 * rather than from the File it is given.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class ChannelFactory<T, R>(val flag: Boolean, val file: File, val title: String, val path: String) : Function<File, Channel> {
    companion object {
        private val nullMessage: String = decode(49, prepare(""))

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 3).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 47
                    1 -> 13
                    2 -> 127
                    3 -> 111
                    4 -> 11
                    5 -> 21
                    else -> 3
                }
                // Each character is XORed with the key combined with a mask that cycles every
                // seven positions, so index 8 uses 49 xor 13 because 8 % 7 = 1.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun apply(file1: File): Channel {
        return Channel(flag, file, title, path, false)
    }
}
