/*
 * Updates a State from captured ToolItems and a version-to-Instant map. An item counts only if its
 * version is in the map and the recorded Instant is earlier than the item's updated time. For each
 * such item, false is written under the second table string for that version. FlowState.markers()
 * is read once per call and decides whether the loop stops after the first item.
 */
package com.jetbrains.toolbox

import java.time.Instant
import kotlin.jvm.internal.Lambda

internal class ExpiredItemRemover(private val `$items`: List<ToolItem>, private val `$lastSeen`: Map<String, Instant>) :
    Lambda<Unit>(1), (State) -> Unit {
    override fun invoke(s: State) {
        removeExpired(s)
    }

    fun removeExpired(s: State) {
        // If this is non-null, iteration ends after the first item has been processed.
        val markers = FlowState.markers()
        for (item in `$items`) {
            val version: String = item.getVersion()
            if (`$lastSeen`.containsKey(version)) {
                // A null mapped value becomes Instant.MAX, which is never before any updated time,
                // so nothing is written for it.
                val today: Instant = `$lastSeen`.get(version) ?: Instant.MAX
                // For example, a recorded 10:00 against an update at 12:00 is true and sets the
                // entry to false. Equal instants leave the entry alone.
                if (today < item.getUpdated()) {
                    // Entries are keyed by version, so items that share a version write to the
                    // same entry.
                    s.setEntry(version, strings[1], false)
                }
            }
            if (markers != null) {
                break
            }
        }
    }

    companion object {
        private val strings: Array<String>

        // Each chunk of the packed table is prefixed by the length of the next one
        init {
            val result = Array<String>(2) { "" }
            var count = 0
            val packed = ""
            val length = "".length
            var chunkLength = '\u0002'.code
            var offset = -1
            while (true) {
                offset++
                val decoded = decryptString(40, prepareChars(packed.substring(offset, offset + chunkLength)))
                result[count++] = decoded
                offset += chunkLength
                if (offset >= length) break
                chunkLength = packed[offset].code
            }
            strings = result
        }

        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 90).toChar()
            }
            return chars
        }

        // XORs every char with the key and a mask that repeats every 7 positions
        private fun decryptString(key: Int, chars: CharArray): String {
            val length = chars.size
            for (index in 0 until length) {
                val mask = when (index % 7) {
                    0 -> 59
                    1 -> 47
                    2 -> 18
                    3 -> 65
                    4 -> 39
                    5 -> 40
                    else -> 90
                }
                // With key 40 at index 0, the applied value is 40 xor 59 = 19.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
