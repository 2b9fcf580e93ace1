/*
 * Writes an item's state into r, followed by a fixed field and the current settings snapshot. With
 * an item it sets a true flag, the id, the item's JSON and the names the settings give for it as a
 * JSON array. With null it sets a false flag under another key and an empty array. Both cases then
 * add the constant pair and the object SyncHelper builds from the snapshot and keys.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ItemWriter2(
    private val helper: SyncHelper,
    private val item: Artifact?,
    private val keys: List<*>
) : (fR) -> Unit {
    override fun invoke(r: fR) {
        writeItem(r)
    }

    private fun writeItem(r: fR) {
        if (item != null) {
            r.a(strings[7], true)
            r.a(strings[6], item.id)
            r.a(strings[3], item.toJson())
            val settings = SyncHelper.getSettings(helper).namesFor(item)
            // Each name is converted to JSON on its own before the list becomes an array; no names
            // give an empty array.
            r.a(strings[8], settings.map { CollectionUtils.toJson(it) }.let { CollectionUtils.toJsonArray(it) })
        } else {
            r.a(strings[9], false)
            r.a(strings[2], CollectionUtils.toJsonArray())
        }

        r.a(strings[4], strings[5])

        // A fresh snapshot is taken on every write and passed with keys to SyncHelper.toObject.
        val channel = SyncHelper.getSettingsNode(helper).snapshot()
        val index = SyncHelper.toObject(helper, channel, keys)

        r.a(strings[1], index)
    }

    private companion object {
        // Per-position keys of the string encoding; must be set before the strings are decoded
        private val KEYS = intArrayOf(119, 58, 94, 47, 32, 83, 103)

        private val strings: Array<String> = Array(10) { "" }.also {
            // The second segment is written from the index the first returned, so both segments
            // fill the ten slots in order.
            val count = unpack(it, 0, "", '\t', 20, KEYS, 0x67)
            unpack(it, count, "", '\u0014', 4, KEYS, 0x67)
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
