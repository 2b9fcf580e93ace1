/*
 * Runs a fixed command against one file. tryExecute passes strings[2] as the program, and sU.b of
 * strings[1] with the file's absolute path, to ShellExecutor.runWithTimeout. Any Throwable is
 * caught and reported as false, so true means only that the call returned without throwing. The
 * three-entry table is decoded once in the companion with key 84.
 */
package com.jetbrains.toolbox

import java.io.File
import kotlin.b.sU

class FileCommandRunner private constructor() {

    fun tryExecute(file: File): Boolean {
        return try {
            // The absolute path is passed so the command does not depend on the working directory.
            ShellExecutor.runWithTimeout(File(strings[2]), sU.b(strings[1], file.absolutePath))
            true
        } catch (throwable: Throwable) {
            false
        }
    }

    companion object {
        // Decodes the obfuscated string table.
        private val strings: Array<String> = run {
            val result: Array<String?> = arrayOfNulls<String>(3)
            var count: Int = 0
            val data: String = ""
            val length: Int = "".length
            var chunk: Int = 4
            var offset: Int = -1
            while (true) {
                offset++
                result[count++] = decrypt(84, prepare(data.substring(offset, offset + chunk)))
                offset += chunk
                if (offset >= length) {
                    break
                }
                chunk = data[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars: CharArray = s.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra XOR with 0x77.
                chars[0] = (chars[0].code xor 0x77).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // For example, at index 0 the effective XOR is 103 xor 84 = 51.
                val mask: Int = when (index % 7) {
                    0 -> 103
                    1 -> 8
                    2 -> 113
                    3 -> 83
                    4 -> 21
                    5 -> 97
                    else -> 119
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
