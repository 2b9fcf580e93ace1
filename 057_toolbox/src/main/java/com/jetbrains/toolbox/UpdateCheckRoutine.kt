/*
 * Holds one update request for a ToolboxItem so it can be started later as a suspending task. run
 * logs a decoded message and then passes the item and the force flag to UpdateManager2. The
 * message comes from a table that the companion object decodes on the class's first use.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxItem
import org.tinylog.kotlin.Logger

class UpdateCheckRoutine(
    private val manager: UpdateManager2,
    private val target: ToolboxItem,
    private val force: Boolean
) {
    suspend fun run() {
        // Logging happens before the update call, so the message is written even if performUpdate
        // throws or suspends for a long time.
        Logger.info(decodedStrings[1])
        manager.performUpdate(target, force)
    }

    companion object {
        // Each encoded chunk is preceded by its length; the first length is fixed.
        private val decodedStrings: Array<String> = run {
            val encoded = ""
            // The table has room for three entries and the loop fills one per chunk, but run reads
            // only index 1.
            val result = arrayOfNulls<String>(3)
            var count = 0
            var chunkLength = 47
            var pos = -1
            while (true) {
                pos++
                result[count++] = decodeString(61, toCharArrayDecoded(encoded.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= encoded.length) break
                chunkLength = encoded[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            result as Array<String>
        }

        private fun toCharArrayDecoded(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) cs[0] = (cs[0].code xor 0x59).toChar()
            return cs
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val j =
                    key xor when (i % 7) {
                        0 -> 65
                        1 -> 81
                        2 -> 55
                        3 -> 36
                        4 -> 122
                        5 -> 48
                        else -> 89
                    }
                chars[i] = (chars[i].code xor j).toChar()
            }
            return String(chars).intern()
        }
    }
}
