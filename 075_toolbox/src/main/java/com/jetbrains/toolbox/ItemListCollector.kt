/*
 * Writes an array into a node. For each item, the nested object found under strings[2] is checked
 * with ItemProperties.isEmpty. Every non-empty one adds a fresh object from
 * ItemProperties.objectOf to a list. The list then goes through ItemProperties.toArray and is
 * passed to builder.a under the key in strings[3]. The new objects copy nothing from their items,
 * so only the number of non-empty items shows in the result.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fQ
import com.a.a.c.j.fR

/**
 * Builds a list of objects for the items whose nested object is present and puts it into the node.
 */
internal class ItemListCollector(
    private val manager: UpdateManager,
    private val item: UpdateState,
    private val items: fQ,
) : Function1<fR, kotlin.Unit> {
    override fun invoke(builder: fR) {
        // When AppItem.state is null, the loop ends after the first item, so the array holds at
        // most one object.
        val payload = AppItem.state
        val source = strings[3]
        val list = ArrayList<fR>()
        for (node in items) {
            val entry = ItemProperties.asObject(ItemProperties.asObject(node).a(strings[2]))
            val created = if (!ItemProperties.isEmpty(entry)) ItemProperties.objectOf() else null
            if (created != null) {
                list.add(created)
            }
            if (payload == null) {
                break
            }
        }
        // builder.a is called even when the list is empty, so the key always receives an array.
        builder.a(source, ItemProperties.toArray(list))
    }

    companion object {
        /**
         * Two unpack runs fill the five slots. The first starts at slot 0 with length 4 and key
         * 91. The second continues at the returned slot with length 8 and key 20.
         */
        private val strings: Array<String?> = arrayOfNulls<String>(5).also {
            val next = unpack(it, 0, "", '\u0004'.code, 91)
            unpack(it, next, "", '\b'.code, 20)
        }

        // Splits the packed text into chunks, each preceded by its length, and decodes them into the table.
        private fun unpack(table: Array<String?>, start: Int, packed: String, firstSize: Int, key: Int): Int {
            var count = start
            var size = firstSize
            // Starting one before 0 lets the increment step over each length character. A chunk of
            // size 4 at 0 puts the next length at index 4 and the next chunk at 5.
            var index = -1
            while (true) {
                index++
                table[count++] = decode(key, mask(packed.substring(index, index + size)))
                index += size
                if (index >= packed.length) {
                    break
                }
                size = packed[index].code
            }
            return count
        }

        private fun mask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a one-character chunk is XORed with 0x11 before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x11).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The salt table wraps every 7 characters. For example, index 9 gives 9 % 7 = 2
                // and salt 118.
                val salt = when (i % 7) {
                    0 -> 96
                    1 -> 96
                    2 -> 118
                    3 -> 92
                    4 -> 19
                    5 -> 76
                    else -> 17
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
