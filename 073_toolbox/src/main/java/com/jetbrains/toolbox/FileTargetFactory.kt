/*
 * Loads an InstallHistory through InstallHistory.store from a fixed-named file under baseDir,
 * wrapped as a Function from File to InstallHistory. The File passed to apply does not change the
 * result. The file name is the first entry of the messages table. The companion builds that table
 * once at class initialization by splitting a blob into length-prefixed segments and XOR-decoding
 * each segment.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class FileTargetFactory<T, R>(val baseDir: File) : Function<File, InstallHistory> {
    companion object {
        private val messages: Array<String> = decodeStrings()

        // One encoded blob of length-prefixed segments
        private fun decodeStrings(): Array<String> {
            val out = arrayOfNulls<String>(2)
            val blob = ""
            var count = 0
            var length = 13
            var index = -1
            while (true) {
                index++
                out[count++] = decode(105, prepare(blob.substring(index, index + length)))
                index += length
                if (index >= blob.length) break
                // After each segment, the character at the current index holds the next segment's
                // length as its char code. The next pass then reads from the position just after
                // that character.
                length = blob[index].code
            }
            @Suppress("UNCHECKED_CAST")
            return out as Array<String>
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7c).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 50
                    1 -> 100
                    2 -> 120
                    3 -> 22
                    4 -> 33
                    5 -> 54
                    else -> 124
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun apply(file2: File): InstallHistory {
        return InstallHistory.store.load(File(baseDir, messages[0]))
    }
}
