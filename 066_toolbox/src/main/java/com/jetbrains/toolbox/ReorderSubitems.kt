/*
 * Holds an item id, an item name and an ordered list of strings for a reorderSubitems action, and
 * converts them to and from serialized form. The hidden constructor checks one presence bit per
 * field in declaration order and throws with a table entry for the first missing field. write$Self
 * writes the base class first, then the two strings, then the list. The six-entry table is filled
 * once by the companion's init from two masked blocks.
 */
package com.jetbrains.toolbox

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Hj
import c.b.d.Ij
import c.b.d.Il
import kotlin.jvm.JvmStatic

@Gq
@Gp("reorderSubitems")
class ReorderSubitems : AbstractAction {
    val itemId: String
    val itemName: String
    val itemOrder: List<String>

    @Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(expression = ""),
        level = DeprecationLevel.HIDDEN
    )
    /**
     * Bits 0, 1 and 2 of seen1 guard itemId, itemName and itemOrder, with error entries 2, 5 and
     * 3. For example, seen1 = 5 has bit 1 clear and throws with strings[5] after itemId is set.
     */
    constructor(
        seen1: Int,
        itemId: String?,
        itemName: String?,
        itemOrder: List<String>?,
        serializationConstructorMarker: Ij?
    ) : super(seen1, null) {
        if ((seen1 and 1) == 0) {
            throw bn(strings[2])
        }
        this.itemId = itemId!!
        if ((seen1 and 2) == 0) {
            throw bn(strings[5])
        }
        this.itemName = itemName!!
        if ((seen1 and 4) == 0) {
            throw bn(strings[3])
        }
        this.itemOrder = itemOrder!!
    }

    companion object {
        private val strings: Array<String>

        init {
            // The string table is stored as XOR-masked chunks, each followed by the length
            // of the next one; two blocks are read with different keys.
            @Suppress("UNCHECKED_CAST")
            val table = arrayOfNulls<String>(6) as Array<String>
            // Both blocks share one index, and the six table slots bound the total number of
            // chunks.
            var index = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = 4
            var pos = -1
            // Key 98 applies to the first block, starting from chunk length 4; key 47 applies to
            // the second, starting from 6.
            outer@ while (true) {
                var key = 98
                pos++
                var chunk = data.substring(pos, pos + chunkLength)
                var secondPass = false
                while (true) {
                    val decoded = decode(key, toChars(chunk))
                    table[index++] = decoded
                    // After the jump, pos is on the length char that follows the chunk, so its
                    // code sizes the next chunk.
                    pos += chunkLength
                    if (secondPass) {
                        if (pos >= dataLength) {
                            break@outer
                        }
                        chunkLength = data[pos].code
                    } else {
                        if (pos < dataLength) {
                            chunkLength = data[pos].code
                            continue@outer
                        }
                        // First block exhausted: restart the cursor for the second block.
                        data = ""
                        dataLength = "".length
                        chunkLength = 6
                        pos = -1
                    }
                    key = 47
                    pos++
                    chunk = data.substring(pos, pos + chunkLength)
                    secondPass = true
                }
            }
            strings = table
        }

        @JvmStatic
        fun `write$Self`(self: ReorderSubitems, output: Hb, serialDesc: GB) {
            AbstractAction.`write$Self`(self, output, serialDesc)
            output.a(serialDesc, 0, self.itemId)
            output.a(serialDesc, 1, self.itemName)
            output.a(serialDesc, 2, Hj(Il.b), self.itemOrder)
        }

        /**
         * Only one-char chunks get the extra XOR with 0xd; the rest pass through untouched.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xd).toChar()
            }
            return chars
        }

        /**
         * The mask for char i is table entry i % 7, so i = 6 takes the else branch and i = 7 wraps
         * to entry 0. Each char is XORed with key XOR mask, and the result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            val length = chars.size
            var i = 0
            while (i < length) {
                val mask = when (i % 7) {
                    0 -> 120
                    1 -> 90
                    2 -> 79
                    3 -> 6
                    4 -> 73
                    5 -> 76
                    else -> 13
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
                i++
            }
            return String(chars).intern()
        }
    }
}
