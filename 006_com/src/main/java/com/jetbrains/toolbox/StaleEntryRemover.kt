/*
 * Goes through the listed items and, for each key that appears in expiries with a recorded instant
 * earlier than the item's own expiry, calls setFlag with false. The flag name passed to setFlag is
 * the first of two strings decoded once in the companion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxSettings
import java.time.Instant

internal class StaleEntryRemover(private val items: List<ExpiringItem>, private val expiries: Map<String, Instant>) :
    (ToolboxSettings) -> Unit {
    override fun invoke(settings: ToolboxSettings) = removeExpired(settings)

    fun removeExpired(settings: ToolboxSettings) {
        val stringTable = ConfigBase.getStringTable()
        for (item in items) {
            val key = item.key
            // containsKey guards the lookup, so the Instant.MAX fallback applies only to a key
            // mapped to null; nothing is later than MAX, so that item is left alone. The test is
            // strict: a recorded t1 before the item's expiry t2 sets the flag to false, but equal
            // instants do not.
            if (expiries.containsKey(key) && (expiries[key] ?: Instant.MAX) < item.expiry) {
                settings.setFlag(key, strings[0], false)
            }
            if (stringTable != null) {
                break
            }
        }
    }

    private companion object {
        // Length-prefixed segments of the packed string, each XOR-decoded
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            val packed = ""
            val result = arrayOfNulls<String>(2)
            var count = 0
            var segmentLength = 6
            var index = -1
            while (true) {
                index++
                result[count++] = decodeString(47, toXorChars(packed.substring(index, index + segmentLength)))
                index += segmentLength
                if (index >= packed.length) break
                segmentLength = packed[index].code
            }
            result as Array<String>
        }

        private fun toXorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x0042).toChar()
            return chars
        }

        private fun decodeString(seed: Int, cs: CharArray): String {
            var xorKey = 0
            var xorChars = charArrayOf()
            while (cs.size > xorChars.size) {
                val _idx = xorChars.size
                xorKey = seed xor when (_idx % 7) {
                    0 -> 0x0059
                    1 -> 0x0023
                    2 -> 0x0013
                    3 -> 0x0039
                    4 -> 0x002d
                    5 -> 0x0015
                    else -> 0x0042
                }
                xorChars += (cs[_idx].code xor xorKey).toChar()
            }
            return xorChars.concatToString().intern()
        }
    }
}
