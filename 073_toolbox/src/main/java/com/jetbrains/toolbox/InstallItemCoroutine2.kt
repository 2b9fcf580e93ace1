/*
 * Runs one install step for a feed item: it logs a fixed message from its string table, then
 * passes the item and the force flag to UpdateManager.downloadAndInstall and suspends until that
 * returns. The table is built once in the companion object.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.FeedItem
import org.tinylog.b.VX

internal class InstallItemCoroutine2(
    private val updateManager: UpdateManager,
    private val feedItem: FeedItem,
    private val force: Boolean
) {

    suspend fun run() {
        VX.j.b(STRINGS[0])
        updateManager.downloadAndInstall(feedItem, force)
    }

    private companion object {
        // Packed string table, unpacked once when the class loads.
        private val STRINGS: Array<String> = unpackStrings()

        // Each chunk is preceded by a char holding its length; the first length is fixed.
        private fun unpackStrings(): Array<String> {
            // The loop fills these three slots in order, one chunk per pass.
            val table = Array(3) { "" }
            val packed = ""
            var next = 0
            // The first chunk length is the code of '4', which is 52.
            var length = '4'.code
            var pos = -1
            while (true) {
                pos++
                table[next++] = decode(8, toChars(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) {
                    break
                }
                // pos now sits on the next chunk's length char, and the pos++ at the top of the
                // loop steps past it.
                length = packed[pos].code
            }
            return table
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x25).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 22
                    1 -> 18
                    2 -> 119
                    3 -> 53
                    4 -> 111
                    5 -> 96
                    else -> 37
                }
                // Each char is xored with key xor mask. With key 8, index 8 takes mask 18, so its
                // char is xored with 26.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
