/*
 * FileAccessChecker checks a path by running an external program on it. The program and its
 * argument come from a three-entry string table built once at class load.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.b.sU

class FileAccessChecker private constructor() {
    /**
     * The result is true whenever runWithTimeout returns normally, and false for any Throwable,
     * including errors. The program is File(lookupStrings[1]), and the second argument is
     * sU.b(lookupStrings[0], path.absolutePath).
     */
    fun checkAccess(path: File): Boolean {
        return try {
            ProcessManager.runWithTimeout(
                File(com.jetbrains.toolbox.FileAccessChecker.lookupStrings[1]),
                sU.b(com.jetbrains.toolbox.FileAccessChecker.lookupStrings[0], path.absolutePath)
            )
            true
        } catch (e: Throwable) {
            false
        }
    }
    companion object {
        private val lookupStrings = unpack("", 3, 3, 63)

        // Each chunk is preceded by a char holding its length; the first length is given separately.
        @Suppress("UNCHECKED_CAST")
        private fun unpack(packed: String, firstLength: Int, count: Int, seed: Int): Array<String> {
            // The array holds count slots, three here, filled in order. Position advances past
            // each chunk and past the length char that follows it.
            val strings = arrayOfNulls<String>(count)
            var index = 0
            var length = firstLength
            var position = 0
            while (true) {
                strings[index++] = decode(seed, unmask(packed.substring(position, position + length)))
                position += length
                if (position >= packed.length) break
                length = packed[position].code
                position++
            }
            return strings as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            // Single-char chunks are first XORed with 0x26.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x26).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            // Example: seed 63 at index 0 uses key 1, so each such char is XORed with 63 xor 1 =
            // 62. Index 7 wraps back to the same key.
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 1
                    1 -> 102
                    2 -> 10
                    3 -> 77
                    4 -> 72
                    5 -> 50
                    else -> 38
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
