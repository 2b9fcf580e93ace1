/*
 * Builds a list of per-item statistics nodes and writes it into an fR JSON writer. It reads a
 * stored state object from the settings root and keys the validator-accepted items by their stat
 * count. The stored state is added as an extra entry only if its int value is non-zero, one of its
 * string fields is non-empty and no accepted item already uses that value. The entries are sorted
 * by key, and their values are passed to ValuesJsonWriter.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ItemMapWriter(private val dataSource: SettingsStore, private val items: List<AppInfo>) : (fR) -> Unit {

    override fun invoke(p1: fR) = writeValues(p1)

    fun writeValues(r: fR) {
        val updateInfo = dataSource.getRoot().a(strings[7]).asObject().a(strings[6]).asObject()
        val state = updateInfo.a(strings[0]).asObject()
        val oldSeq = state.a(strings[3]).asInt()

        val updates = items.filter { ToolboxUpdater.validator.accepts(it.getTitle()) }
            .associate { it.getStatCount() to it.getStatsNode() }

        // For example, if oldSeq is 5, the string is non-empty and the accepted keys are {3, 7},
        // the stored state is added and the values come out in key order 3, 5, 7; if oldSeq were 7
        // or 0, the state would be left out.
        val useIt = oldSeq != 0 && state.a(strings[4]).asString().length > 0 && !updates.contains(oldSeq)
        r.a(strings[5], ValuesJsonWriter((if (useIt) updates + (oldSeq to state) else updates).toSortedMap().values).buildObject())
    }

    private companion object {
        // The encoded string table comes in two length-prefixed parts, each with its own key.
        @Suppress("UNCHECKED_CAST")
        private val strings = ""
            .let { firstPart ->
                val result = arrayOfNulls<String>(8)
                var idx = 0
                var data = firstPart
                var length = data.length
                // The first part starts with a 14-character entry under key 120; the second part
                // starts with a 6-character entry under key 93.
                var size = 0x0e
                var key = 120
                var pos = -1
                var lastPart = false
                while (true) {
                    pos++
                    result[idx++] = decode(key, toMaskedChars(data.substring(pos, pos + size)))
                    pos += size
                    if (pos < length) {
                        size = data[pos].toInt()
                        continue
                    }
                    if (lastPart) break
                    data = ""
                    length = data.length
                    size = 0x06
                    key = 93
                    pos = -1
                    lastPart = true
                }
                result as Array<String>
            }

        private fun toMaskedChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].toInt() xor 0x5).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 96
                    1 -> 30
                    2 -> 65
                    3 -> 98
                    4 -> 12
                    5 -> 107
                    else -> 5
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return chars.concatToString().intern()
        }
    }
}
