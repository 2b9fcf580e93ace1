/*
 * Re-scans the tool registry while holding the holder's scan lock. If the result differs from the
 * stored entries, the stored entries are replaced. Syncs that take this lock run their scan,
 * compare and store one after another. The lock is released in finally, even if scanning throws. A
 * companion table, built once at class load, supplies the log text.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.runBlocking
import org.tinylog.kotlin.Logger

internal class ListSyncCoroutine(
    private val holder: RegistryToolScanner,
    private val change: ChangeReason
) {
    suspend fun invokeSuspend() {
        val flag = BuildFlags.getFlag()
        val lock = holder.scanLock
        lock.lock()
        try {
            val registry = holder.scanRegistryOf()
            // Comparison uses equals, so a registry equal to the stored one leaves the stored
            // reference in place and only logs.
            if (holder.entries.get() != registry) {
                holder.entries.set(registry)
                runBlocking { }

                // With a non-zero flag, the same message is logged after a change as after no
                // change.
                if (flag != 0) {
                    Logger.info(strings[1])
                }
            } else {
                Logger.info(strings[1])
            }
        } finally {
            lock.unlock()
        }
    }

    companion object {
        @JvmStatic val strings: Array<String> = decodeStrings()

        // Decodes the obfuscated string table.
        private fun decodeStrings(): Array<String> {
            // The table has three slots in one segment with key 37. The first entry is 10 chars
            // long, and each later length is the char right after the previous entry.
            val result = arrayOfNulls<String>(3)
            var index = 0
            val source = ""
            val length = source.length
            var count = '\n'.code
            var pos = -1
            while (true) {
                pos++
                result[index++] = unmask(37, mask(source.substring(pos, pos + count)))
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
                chars[0] = (chars[0].code xor 0x74).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 9
                    1 -> 95
                    2 -> 29
                    3 -> 63
                    4 -> 85
                    5 -> 14
                    else -> 116
                }
                // For example, index 2 uses salt 29, so with key 37 the char is xored with 37 xor
                // 29.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

}
