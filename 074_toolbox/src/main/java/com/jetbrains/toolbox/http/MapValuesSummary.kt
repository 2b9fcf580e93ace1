/*
 * Produces a one-line summary of a map of update services. It writes a decoded heading first. Then
 * it writes either a decoded empty-map label or the values obtained through qq.a, each formatted
 * by EntryFormatter and joined with the default comma separator.
 */
package com.jetbrains.toolbox.http

import kotlin.b.qq

internal class MapValuesSummary(private val map: Map<*, UpdateService>) : () -> String {

    override fun invoke(): String {
        // labels[0] always starts the text, and labels[1] is chosen only when the map has no
        // entries.
        return labels[0] + if (map.isEmpty()) labels[1] else qq.a(map).values.joinToString(transform = EntryFormatter)
    }

    companion object {
        // The packed table holds chunks; the char after each chunk gives the next chunk's length.
        private val labels: Array<String?> = run {
            val table = arrayOfNulls<String>(3)
            var index = 0
            val packed = ""
            val length = "".length
            // Worked trace: offset moves from -1 to 0, so the first label covers indices 0 to 28,
            // and offset becomes 29. The char at 29 gives the next length n, and offset++ starts
            // the next label at 30. The loop ends once offset reaches the packed length, so the
            // chunks must number exactly three to fit the table.
            var chunkLength = '\u001d'.code
            var offset = -1
            while (true) {
                offset++
                table[index++] = decode(104, toChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= length) {
                    break
                }
                chunkLength = packed[offset].code
            }
            table
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x10).toChar()
            }
            return chars
        }

        /**
         * The XOR is applied with key 104 XOR the position mask; index 0 uses 104 xor 41 = 65.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 41
                    1 -> 59
                    2 -> 104
                    3 -> 85
                    4 -> 86
                    5 -> 93
                    else -> 16
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
