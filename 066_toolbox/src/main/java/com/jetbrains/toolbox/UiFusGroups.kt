/*
 * Carries two string lists, group ids and group names, for the action tagged registerUiFusGroups,
 * and converts them to and from serialized form. The hidden constructor requires bit 0 for the ids
 * and bit 1 for the names, throwing with a table entry when either is clear. write$Self writes the
 * base class part and then both lists in that order. The five-entry error table is decoded once by
 * the companion's init.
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
@Gp("registerUiFusGroups")
class UiFusGroups : AbstractAction {
    val groupIds: List<String>
    val groupNames: List<String>

    @Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(expression = ""),
        level = DeprecationLevel.HIDDEN
    )
    /**
     * seen1 = 1 sets groupIds and then throws with strings[0] at the names check. seen1 = 3 with a
     * null list fails at the matching !!.
     */
    constructor(
        seen1: Int,
        groupIds: List<String>?,
        groupNames: List<String>?,
        serializationConstructorMarker: Ij?
    ) : super(seen1, null) {
        if ((seen1 and 1) == 0) {
            throw bn(strings[3])
        }
        this.groupIds = groupIds!!
        if ((seen1 and 2) == 0) {
            throw bn(strings[0])
        }
        this.groupNames = groupNames!!
    }

    companion object {
        private val strings: Array<String>

        init {
            // The string table is stored as XOR-masked chunks, each followed by the length
            // of the next one; two blocks are read with different keys.
            @Suppress("UNCHECKED_CAST")
            val table = arrayOfNulls<String>(5) as Array<String>
            // index is shared across both blocks, so together they can fill at most five slots.
            var index = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = 6
            var pos = -1
            // The first block uses key 39 with a starting chunk size of 6, and the second uses key
            // 22 with a starting size of 8.
            outer@ while (true) {
                var key = 39
                pos++
                var chunk = data.substring(pos, pos + chunkLength)
                var secondPass = false
                while (true) {
                    val decoded = decode(key, toChars(chunk))
                    table[index++] = decoded
                    pos += chunkLength
                    // In the second block, reaching the end of data stops decoding. Otherwise the
                    // trailing char supplies the next chunk size.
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
                        // Switch to the second block by resetting data, its length and the cursor.
                        data = ""
                        dataLength = "".length
                        chunkLength = 8
                        pos = -1
                    }
                    key = 22
                    pos++
                    chunk = data.substring(pos, pos + chunkLength)
                    secondPass = true
                }
            }
            strings = table
        }

        @JvmStatic
        fun `write$Self`(self: UiFusGroups, output: Hb, serialDesc: GB) {
            AbstractAction.`write$Self`(self, output, serialDesc)
            output.a(serialDesc, 0, Hj(Il.b), self.groupIds)
            output.a(serialDesc, 1, Hj(Il.b), self.groupNames)
        }

        /**
         * A chunk of exactly one char is XORed with 0xd first; longer chunks go to decode
         * unchanged.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xd).toChar()
            }
            return chars
        }

        /**
         * Char i is XORed with key XOR mask entry i % 7, so i = 8 uses the entry for 1. The
         * decoded string is interned before it is stored in the table.
         */
        private fun decode(key: Int, chars: CharArray): String {
            val length = chars.size
            var i = 0
            while (i < length) {
                val mask = when (i % 7) {
                    0 -> 64
                    1 -> 125
                    2 -> 41
                    3 -> 108
                    4 -> 71
                    5 -> 98
                    else -> 13
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
                i++
            }
            return String(chars).intern()
        }
    }
}
