/*
 * Computes a single File once, when the object initialises, from five strings decoded out of two
 * packed segments. On macOS it nests four of them under the home directory; on other platforms it
 * appends the fifth to the logs directory.
 */
package com.jetbrains.toolbox

import java.io.File

object ToolboxDirectory {
    val directory: File = run {
        val strings = ArrayList<String>(5)

        // Each chunk after the first is prefixed by a char holding its length
        fun readSegment(data: String, firstLength: Int, xorKey: Int) {
            var position = 0
            var chunkLength = firstLength
            while (true) {
                strings.add(data.substring(position, position + chunkLength).decodeToString(xorKey))
                position += chunkLength
                if (position >= data.length) break
                chunkLength = data[position].code
                position++
            }
        }

        // The first segment fills entries 0 to 3 before the second segment adds entry 4, assuming
        // the chunk counts match the five resolve calls below.
        readSegment("", 4, 107)
        readSegment("", 7, 82)

        // The resolve order is entries 3, 0, 1, 2, not their table order.
        if (PlatformInfo2.isMac()) {
            ToolboxPaths.instance.homeDir
                .resolve(strings[3])
                .resolve(strings[0])
                .resolve(strings[1])
                .resolve(strings[2])
        } else ToolboxPaths.instance.logsDir.resolve(strings[4])
    }

    /**
     * The per-char key is the segment key xor a value chosen by index mod 7; for instance, 107 xor
     * 40 = 67 at index 0. A one-character chunk is XORed with 18 first.
     */
    private fun String.decodeToString(xorKey: Int): String = this
        .toCharArray()
        .also {
            if (it.size < 2) {
                it[0] = (it[0].code xor 18).toChar()
            }
        }
        .also { chars ->
            for (i in chars.indices) {
                val charKey = when (i % 7) {
                    0 -> 40
                    1 -> 33
                    2 -> 123
                    3 -> 33
                    4 -> 82
                    5 -> 69
                    else -> 18
                }
                chars[i] = (chars[i].code xor (xorKey xor charKey)).toChar()
            }
        }
        .run { String(this) }
        .run { (this as java.lang.String).intern() }
}
