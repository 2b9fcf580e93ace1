/*
 * Edits a JSON-like tree in place. It reads an array nested under an object node of the root and
 * drops every entry whose text equals the version label of the held ItemWithDetails. It then
 * stores the remaining entries as a new array in a second object node of the same root. Field
 * names come from a string table that the companion unpacks once, at class load.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

internal class FilteredSender(
    private val details: ItemWithDetails
) : (fR) -> Unit {

    override fun invoke(obj: fR) {
        val lis = AppContext.getSharedValues()
        val connections = obj.a(strings[0]).asObjectNode()
        val filteredConnections = connections.a(strings[3]).asArrayNode()
        // With no entries there is nothing to filter, so the target node is left untouched rather
        // than overwritten with an empty array.
        if (filteredConnections.isEmptyNode()) {
            return
        }
        val agent = obj.a(strings[2]).asObjectNode()
        val kept = ArrayList<fN>()
        for (item in filteredConnections) {
            // Matching is exact string equality against the label, which is fetched again for
            // every entry.
            if (item.asString() == this.details.getVersion().getLabel()) continue
            kept.add(item)
            if (lis == null) break
        }
        agent.a(strings[4], kept.toJsonNode())
    }

    private companion object {
        val strings: Array<String>

        init {
            // Two packed tables; every entry is preceded by its length character.
            val table = Array(5) { "" }
            var index = 0
            var packed = ""
            var length = packed.length
            var segment = '\u0006'.code
            var pos = -1
            var seed = 46
            var lastTable = false
            // pos points at a length character, and the next segment characters are decoded into
            // the next slot. For example, with a first length of 6, pos goes from -1 to 0, the
            // slice is 0..6, and the next length sits at index 6. When the first table runs out,
            // the loop restarts on the second with seed 49 and length 14.
            while (true) {
                pos++
                table[index++] = decryptString(seed, toXorChars(packed.substring(pos, pos + segment)))
                pos += segment
                if (pos < length) {
                    segment = packed[pos].code
                    continue
                }
                if (lastTable) break
                packed = ""
                length = packed.length
                segment = '\u000e'.code
                pos = -1
                seed = 49
                lastTable = true
            }
            strings = table
        }

        private fun toXorChars(input: String): CharArray {
            val arr = input.toCharArray()
            if (arr.size < 2) {
                arr[0] = (arr[0].code xor 117).toChar()
            }
            return arr
        }

        private fun decryptString(seed: Int, buf: CharArray): String {
            var k = 0
            while (k < buf.size) {
                buf[k] = (buf[k].code xor (seed xor when (k % 7) {
                    0 -> 113
                    1 -> 40
                    2 -> 97
                    3 -> 78
                    4 -> 52
                    5 -> 85
                    else -> 117
                }).toInt()).toChar()
                k++
            }
            return String(buf).intern()
        }
    }
}
