/*
 * Logs one table string and then passes the feed item and force flag to the update manager's
 * install. Failures are not handled here, so any exception from install reaches whoever calls
 * invokeSuspend. The string table is built once at class load with key 10.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import org.tinylog.kotlin.Logger

internal class UpdateStartCoroutine(
    private val updateManager: UpdateManager2,
    private val item: FeedItem,
    private val force: Boolean
) {
    suspend fun invokeSuspend() {
        Logger.info(strings[1])
        updateManager.install(item, force)
    }

    companion object {
        @JvmStatic val strings: Array<String> = decodeStrings()

        // Decodes the obfuscated string table.
        private fun decodeStrings(): Array<String> {
            // The table has three slots in one segment. The first entry is 47 chars long, and each
            // later length is read from the char after the previous entry.
            val result = arrayOfNulls<String>(3)
            var index = 0
            val source = ""
            val length = source.length
            var count = '/'.code
            var pos = -1
            while (true) {
                pos++
                result[index++] = unmask(10, mask(source.substring(pos, pos + count)))
                pos += count
                if (pos >= length) {
                    break
                }
                count = source[pos].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a one-char string gets the extra xor.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x39).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 38
                    1 -> 103
                    2 -> 7
                    3 -> 110
                    4 -> 17
                    5 -> 72
                    else -> 57
                }
                // For example, index 9 gives 9 % 7 = 2, so salt 7, and the char is xored with 10
                // xor 7.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

}
