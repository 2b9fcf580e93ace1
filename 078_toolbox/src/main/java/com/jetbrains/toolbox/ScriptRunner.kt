/*
 * Runs an external program against one file and reports only whether the launch threw. The program
 * path is table entry 1. Its arguments are table entry 0 followed by the file's absolute path.
 * ProcessLauncher.executeWithTimeout performs the run. The string table is decoded once, when the
 * companion object initializes.
 */
package com.jetbrains.toolbox

import java.io.File

class ScriptRunner private constructor() {

    /**
     * Runs the external command on the given file. Returns true on success, false on failure.
     */
    fun runOnFile(file: File): Boolean {
        return try {
            // Success means this call returned without throwing; any value it returns is ignored.
            ProcessLauncher.executeWithTimeout(
                File(encodedStrings[1]),
                listOf(
                    encodedStrings[0], file.getAbsolutePath()
                )
            )
            true
        } catch (e: Throwable) {
            // Every Throwable, including errors and a timeout surfacing as an exception, maps to
            // false.
            false
        }
    }

    companion object {
        // Length-prefixed, XOR-encoded entries
        private val encodedStrings: Array<String> = Array(3) { "" }.also { table ->
            val packed = ""
            var count = 0
            // The first entry has a fixed length of 3. Each later entry's length is the code of
            // the char just before it.
            var length = 3
            var index = -1
            while (true) {
                index++
                table[count++] = xorDecode(0x1d, toXorChars(packed.substring(index, index + length)))
                index += length
                if (index >= packed.length) break
                // The loop stops once the index reaches the end of the packed string.
                length = packed[index].code
            }
        }

        @JvmStatic
        private fun xorDecode(key: Int, bytes: CharArray): String {
            for (i in bytes.indices) {
                // Positions 0, 7 and 14 all use mask 13, since the selector is the position modulo
                // 7.
                val xk = when (i % 7) {
                    0 -> 13
                    1 -> 97
                    2 -> 11
                    3 -> 56
                    4 -> 67
                    5 -> 37
                    else -> 104
                }
                bytes[i] = (bytes[i].code xor (key xor xk)).toChar()
            }
            return String(bytes).intern()
        }

        @JvmStatic
        private fun toXorChars(input: String): CharArray {
            val chars = input.toCharArray()
            // One-char entries are XORed once more before the shared unmasking.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x68).toChar()
            return chars
        }
    }
}
