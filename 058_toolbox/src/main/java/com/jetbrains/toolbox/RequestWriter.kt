/*
 * Fills a request object of type fR with key/value pairs whose keys come from a string table. When
 * an item is given, it writes true under one key and adds the item's title, its metadata node and
 * a JSON array of values fetched for it by the checker's client. Without an item, it writes false
 * under a different key and adds an empty array. In both cases it then writes a fixed pair taken
 * from the table, along with the result of UpdateChecker.startDownloadFor over the settings root
 * and the full item list.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

internal class RequestWriter(
    private val checker: UpdateChecker,
    private val item: ProductEntry?,
    private val items: List<ProductEntry>
) : Function1<fR, Unit> {

    override fun invoke(r: fR): Unit {
        writeRequest(r)

        return Unit
    }

    fun writeRequest(r: fR) {
        val keys = keys

        if (item != null) {
            r.a(keys[9], true)
            r.a(keys[0], item.getTitle())
            r.a(keys[1], item.getMetaNode() as fN)
            r.a(
                keys[3],
                JsonHelper.createArray(
                    UpdateChecker.getClient(checker)
                        .fetchValues(item)
                        .map(JsonHelper::toElement)
                ) as fN
            )
        } else {
            r.a(keys[6], false)
            r.a(keys[7], JsonHelper.createArray() as fN)
        }

        r.a(keys[5], keys[2])
        r.a(
            keys[8],
            UpdateChecker.startDownloadFor(
                checker,
                UpdateChecker.getSettingsStore(checker).getRoot(),
                items
            ) as fN
        )
    }

    companion object {
        /**
         * The ten-entry table is filled in two passes: the first unpack returns the next free
         * index, so the second pass continues from there instead of overwriting the first pass's
         * entries.
         */
        private val keys = Array(10) { "" }.also { table ->
            val next = unpack("", 13, 35, table, 0)
            unpack("", 14, 17, table, next)
        }

        // Fills the table from a packed string whose chunks are each preceded by their length
        private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String>, start: Int): Int {
            var index = start
            var chunkLength = firstLength
            // Starts at -1 because each loop step first advances past a length character; the
            // first chunk has none, so the increment lands on offset 0.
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
                chars[0] = (chars[0].code xor 2).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val salt = when (index % 7) {
                    0 -> 86
                    1 -> 101
                    2 -> 98
                    3 -> 122
                    4 -> 107
                    5 -> 105
                    else -> 2
                }
                chars[index] = (chars[index].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
