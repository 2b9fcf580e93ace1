/*
 * A per-key BiFunction that always returns a new ItemSettings and carries over the current
 * defaultOpenItem. When action equals stringTable entry 1, it keeps isEnabled, and the second
 * value becomes a formatted timestamp or empty text. Otherwise withTimestamp becomes the first
 * value and the name is kept. The companion decodes stringTable once, before any apply call can
 * compare against it.
 */
package com.jetbrains.toolbox.model

import com.jetbrains.toolbox.FileUtils
import java.time.Instant
import java.util.function.BiFunction

internal class TimestampMerger<T, U, R>(val action: String, val withTimestamp: Boolean) :
    BiFunction<String, ItemSettings?, ItemSettings?> {
    companion object {
        private val stringTable: Array<String>

        init {
            val table = arrayOfNulls<String>(3)
            var count = 0
            // The string table is packed into one blob of length-prefixed chunks
            val blob = ""
            // This uses the same chunk walk as ContextSerializer, with a single blob, a first
            // length of 50, key 78 and three slots.
            var chunkLength = 50
            var offset = -1
            while (true) {
                offset++
                table[count++] = xorDecode(78, toXorChars(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= blob.length) break
                chunkLength = blob[offset].code
            }
            @Suppress("UNCHECKED_CAST")
            stringTable = table as Array<String>
        }

        private fun toXorChars(password: String): CharArray =
            password.toCharArray().apply {
                if (password.length >= 2) return@apply
                set(0, (get(0).code xor 17).toChar())
            }

        private fun xorDecode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // With key 78, char 0 is XORed with 78 xor 25 = 87.
                val mask = when (i % 7) {
                    0 -> 25
                    1 -> 96
                    2 -> 51
                    3 -> 86
                    4 -> 43
                    5 -> 122
                    else -> 17
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun apply(key: String, current: ItemSettings?): ItemSettings? {
        val result: ItemSettings
        if (action == stringTable[1]) {
            // A null current gives false here and a null defaultOpenItem below.
            val enabled = current?.isEnabled ?: false
            val now = if (withTimestamp) {
                FileUtils.timestampFormatter!!.format(Instant.now())
            } else {
                ""
            }
            result = ItemSettings(enabled, now, current?.defaultOpenItem)
        } else {
            // In this branch withTimestamp fills the first argument, and a missing name becomes
            // empty text.
            result = ItemSettings(withTimestamp, current?.name ?: "", current?.defaultOpenItem)
        }

        return result
    }
}
