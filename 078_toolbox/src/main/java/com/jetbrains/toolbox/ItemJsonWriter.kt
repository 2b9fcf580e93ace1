/*
 * Writes an item's update state into the fR JSON writer it is invoked with. When an item is
 * present, it writes a true flag, the display name, the raw info and an array of the client's
 * entries for that item, converted to nodes. With no item, it writes false and an empty array
 * instead. Both branches then write one fixed field pair and a download value built by
 * UpdateChecker3.buildDownloadFor from the settings and the whole items list.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal class ItemJsonWriter(
    private val checker: UpdateChecker3,
    private val item: AppInfo?,
    private val items: List<AppInfo>
) : (fR) -> Unit {

    override fun invoke(p1: fR) = writeItem(p1)

    fun writeItem(r: fR) {
        if (item != null) {
            r.a(strings[6], true)
            r.a(strings[5], item.getDisplayName())
            r.a(strings[7], item.getRawInfo())
            // The array keeps the order that getEntries returns for this item.
            r.a(strings[2], jsonArray(UpdateChecker3.getClient(checker).getEntries(item).map { it.toNode() }))
        } else {
            r.a(strings[0], false)
            r.a(strings[4], jsonArray())
        }
        r.a(strings[3], strings[8])
        // load() is called on every writeItem call, so each write uses the settings as they are at
        // that moment.
        r.a(strings[9], UpdateChecker3.buildDownloadFor(checker, UpdateChecker3.getSettings(checker).load(), items))
    }

    private companion object {
        // The encoded string table comes in two length-prefixed parts, each with its own key.
        @Suppress("UNCHECKED_CAST")
        private val strings = ""
            .let { firstPart ->
                val result = arrayOfNulls<String>(10)
                var idx = 0
                var data = firstPart
                var length = data.length
                // The first part starts with a 15-character entry decoded with key 95.
                var size = 0x0f
                var key = 95
                var pos = -1
                var lastPart = false
                while (true) {
                    pos++
                    result[idx++] = decode(key, toMaskedChars(data.substring(pos, pos + size)))
                    pos += size
                    // While pos is still inside the current part, the character at pos gives the
                    // length of the next entry, and the pos++ at the top of the loop steps past
                    // it.
                    if (pos < length) {
                        size = data[pos].toInt()
                        continue
                    }
                    if (lastPart) break
                    data = ""
                    length = data.length
                    // When the first part runs out, parsing restarts on the second part with a
                    // 9-character entry and key 126, and lastPart makes the loop stop once that
                    // part is consumed.
                    size = 0x09
                    key = 126
                    pos = -1
                    lastPart = true
                }
                result as Array<String>
            }

        private fun toMaskedChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].toInt() xor 0xb).toChar()
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 120
                    1 -> 47
                    2 -> 57
                    3 -> 6
                    4 -> 110
                    5 -> 87
                    else -> 11
                }
                chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
            }
            return chars.concatToString().intern()
        }
    }
}
