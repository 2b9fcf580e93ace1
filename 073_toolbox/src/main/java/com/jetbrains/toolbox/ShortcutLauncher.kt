/*
 * Opens a file by running a fixed external program from table entry 2, passing table entry 0 and
 * the file's absolute path as arguments. It reports whether the launch call returned without
 * throwing.
 */
package com.jetbrains.toolbox

import java.io.File

class ShortcutLauncher private constructor() {
    fun executeOnFile(file: File): Boolean {
        val strings = decodedStrings
        // runCatching turns any exception from starting or waiting on the process into false. The
        // process call's own result is not inspected, so a call that returns always yields true.
        return runCatching {
            ProcessHelper.runProcessWithTimeout(
                executable = File(strings[2]),
                args = listOf(strings[0], file.absolutePath),
            )

            true
        }.getOrDefault(false)
    }

    companion object {
        // string table, decoded from length-prefixed chunks
        private val decodedStrings: Array<String> = run {
            val encoded = ""
            // Three slots are filled from chunks that start at length 3 with key 121. Each later
            // length is read from the character that follows a chunk.
            val result = arrayOfNulls<String>(3)
            var count = 0
            var chunkLength = '\u0003'.code
            var pos = -1
            while (true) {
                pos++
                result[count++] = decode(121, unmask(encoded.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= encoded.length) {
                    break
                }
                chunkLength = encoded[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 35
                    1 -> 9
                    2 -> 33
                    3 -> 45
                    4 -> 22
                    5 -> 83
                    else -> 74
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
