/*
 * Runs an external program on a given file, taking the program's path and first argument from a
 * decoded string table, and reports whether the run finished without throwing. The companion
 * builds the table once on first use by slicing an encoded string into length-prefixed chunks,
 * starting with a seven-char chunk, and XOR-decoding each chunk with key 24.
 */
package com.jetbrains.toolbox

import java.io.File

class ToolRunner private constructor() {
    fun tryExecute(file: File): Boolean {
        return try {
            // ProcessRunner.runWithTimeout gets the program as a File and the arguments as a list,
            // with the file's absolute path last.
            ProcessRunner.runWithTimeout(File(STRINGS[0]), listOf(STRINGS[1], file.absolutePath))
            true
        } catch (exception: Throwable) {
            false
        }
    }

    companion object {
        // String table: length-prefixed chunks, each XOR-decoded with a per-class key.
        private val STRINGS: Array<String> = decodeStrings()

        private fun decodeStrings(): Array<String> {
            val strings = Array(3) { "" }
            var count = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = 7
            var offset = -1
            while (true) {
                offset++
                strings[count++] = decode(24, unmask(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = encoded[offset].code
            }
            return strings
        }

        private fun unmask(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x74).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 54
                    1 -> 107
                    2 -> 87
                    3 -> 61
                    4 -> 79
                    5 -> 72
                    else -> 116
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
