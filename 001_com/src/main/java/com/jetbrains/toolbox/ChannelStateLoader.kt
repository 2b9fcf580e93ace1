/*
 * Serves as a computeIfAbsent loader that turns a channel directory into its FeedTracker. The
 * tracked file is the second decoded string, resolved inside the directory given at construction.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.function.Function

internal class ChannelStateLoader(private val dir: File) : Function<File, FeedTracker> {

    companion object {
        // Encoded string table, decoded once when the class is loaded
        private val strings: Array<String?> = run {
            val table = arrayOfNulls<String>(2)
            var count = 0
            val data = ""
            val length = data.length
            var chunk = 2
            var pos = -1
            // This is a single pass that starts with a two-char chunk; each later chunk's length
            // comes from the char before it, until the position reaches the end of the data.
            while (true) {
                pos++
                table[count++] = decode(127, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) break
                chunk = data[pos].code
            }
            table
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // Only one-character values get the extra XOR with 0x10.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x10).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val key = when (index % 7) {
                    0 -> 116
                    1 -> 103
                    2 -> 52
                    3 -> 91
                    4 -> 89
                    5 -> 79
                    else -> 16
                }
                chars[index] = (chars[index].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * The file comes from the constructor's directory, not from target, so each loader instance
     * always opens the same file.
     */
    override fun apply(target: File): FeedTracker = FeedTracker.writer.open(File(dir, strings[1]))
}
