/*
 * Writes into r an object holding an array of entry nodes, one per Artifact whose label passes
 * UpdateController.MARK.isAllowed. The array also holds at most one entry kept from the settings
 * root. That stored entry is read through three nested objects under context.root. The merged map
 * is keyed by versionLabel and written out in ascending key order.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ItemMapWriter(
    private val context: Settings,
    private val items: List<Artifact>
) : (fR) -> Unit {
    override fun invoke(r: fR) {
        writeItemMap(r)
    }

    private fun writeItemMap(r: fR) {
        // Each level is passed through CollectionUtils.asObject before the next lookup.
        val old = CollectionUtils.asObject(
            CollectionUtils.asObject(
                CollectionUtils.asObject(context.root.a(strings[7])).a(strings[4])
            ).a(strings[2])
        )
        // A label of 0 counts as unset, so a stored entry with that label is never kept.
        val label = CollectionUtils.asInt(old.a(strings[6]))

        // associate keeps the last item when two items share a versionLabel.
        val series = items.filter { UpdateController.MARK.isAllowed(it.label) }
            .associate { it.versionLabel to it.entryNode() }

        // The stored entry is only added when it is set and not already among the current items
        val keepOld = label != 0 &&
            CollectionUtils.asText(old.a(strings[3])).isNotEmpty() &&
            !series.containsKey(label)

        // toSortedMap orders the entries by label; current labels 5 and 2 with a kept stored label
        // 3 give entries in the order 2, 3, 5.
        val rebuildLabels = (if (keepOld) series + (label to old) else series).toSortedMap().values

        r.a(strings[1], CollectionUtils.toObject { rd ->
            rd.a(arrayStrings[1], CollectionUtils.toJsonArray(rebuildLabels))
        })
    }

    private companion object {
        // Per-position keys of the string encodings; must be set before the strings are decoded
        private val KEYS = intArrayOf(50, 51, 56, 6, 31, 74, 76)
        private val ARRAY_KEYS = intArrayOf(82, 71, 43, 101, 92, 68, 123)

        private val strings: Array<String> = Array(8) { "" }.also {
            // Two packed segments fill one table; the second starts at the index the first
            // returned, so their order fixes which positions each segment fills.
            val count = unpack(it, 0, "", '!', 90, KEYS, 0x4c)
            unpack(it, count, "", '\u000b', 22, KEYS, 0x4c)
        }

        private val arrayStrings: Array<String> = Array(2) { "" }.also {
            // The array key name uses its own key table and mask.
            unpack(it, 0, "", '\t', 69, ARRAY_KEYS, 0x7b)
        }

        // Decodes the length-prefixed entries of a packed string into result from start on
        // and returns the next free index
        private fun unpack(
            result: Array<String>, start: Int, packed: String, firstLength: Char,
            key: Int, keys: IntArray, mask: Int
        ): Int {
            var count = start
            var length = firstLength.code
            var index = -1
            while (true) {
                index++
                result[count++] = decode(key, keys, prepare(packed.substring(index, index + length), mask))
                index += length
                if (index >= packed.length) {
                    return count
                }
                length = packed[index].code
            }
        }

        private fun prepare(value: String, mask: Int): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor mask).toChar()
            }
            return chars
        }

        private fun decode(key: Int, keys: IntArray, chars: CharArray): String {
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor keys[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
