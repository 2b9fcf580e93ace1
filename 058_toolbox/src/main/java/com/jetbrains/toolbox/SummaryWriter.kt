/*
 * Writes one array into an fR object, built from the config store and a list of entries. It walks
 * three nested objects from the store root to reach one stored entry and reads an integer id from
 * it. It then maps each item that passes isRelevant from its buildId to its versionInfo. The
 * stored entry is added under its id only when the id is non-zero, a string field in it is
 * non-empty, and no item already has that id. The values are then emitted in ascending id order.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

internal class SummaryWriter(
    private val store: ConfigStore,
    private val items: List<ProductEntry>
) : Function1<fR, Unit> {

    override fun invoke(r: fR): Unit {
        writeSummary(r)

        return Unit
    }

    fun writeSummary(r: fR) {
        val keys = keys
        val outer = JsonHelper.asObject(store.getRoot().a(keys[3]))
        val middle = JsonHelper.asObject(outer.a(keys[5]))
        val entry = JsonHelper.asObject(middle.a(keys[6]))
        val extraKey = JsonHelper.getIntOr(entry.a(keys[7]))
        // associate keeps the last item for a repeated buildId, so items that share a buildId
        // collapse to a single value.
        val itemsByKey = items
            .filter { UpdateManager.Companion.isRelevant(it.model) }
            .associate { it.buildId to it.versionInfo }
        val appendEntry =
            extraKey != 0 && JsonHelper.getStringOr(entry.a(keys[1]))
                .isNotEmpty() && !itemsByKey.containsKey(extraKey)
        // toSortedMap orders the values by key. For example, ids 30, 10 and 20 come out as the
        // values for 10, 20 and 30, whatever order the items had in the list.
        val entryValues = (
            if (appendEntry) (itemsByKey + (extraKey to entry)) else itemsByKey
        ).toSortedMap().values

        r.a(keys[4], JsonHelper.buildArray(StoreCollection(entryValues)) as fN)
    }

    companion object {
        private val keys = Array(8) { "" }.also { table ->
            val next = unpack("", 9, 68, table, 0)
            unpack("", 14, 97, table, next)
        }

        // Fills the table from a packed string whose chunks are each preceded by their length
        private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String>, start: Int): Int {
            var index = start
            var chunkLength = firstLength
            var offset = -1
            while (true) {
                offset++
                table[index++] = decode(key, prepare(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= packed.length) {
                    return index
                }
                chunkLength = packed[offset].code
            }
        }

        private fun prepare(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x35).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 20
                    1 -> 5
                    2 -> 45
                    3 -> 41
                    4 -> 29
                    5 -> 27
                    else -> 53
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
