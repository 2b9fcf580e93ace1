/*
 * Carries the ordered list of AppChannel entries for a reorderLocalTools action between objects
 * and serialized form. The hidden constructor accepts the list only when bit 0 of the presence
 * mask is set. write$Self writes the base class fields before the list. The error text for a
 * missing list comes from a four-entry string table that the companion's init assembles once from
 * two masked blocks.
 */
package com.jetbrains.toolbox

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Hj
import c.b.d.Ij
import com.jetbrains.toolbox.serialization.AppChannel
import com.jetbrains.toolbox.serialization.AppChannelSerializer
import kotlin.jvm.JvmStatic

@Gq
@Gp("reorderLocalTools")
class ReorderLocalTools : AbstractAction {
    val tools: List<AppChannel>

    @Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(expression = ""),
        level = DeprecationLevel.HIDDEN
    )
    /**
     * seen1 = 0 throws at the first check with strings[3]. seen1 = 1 with a null list gets past
     * that check and fails at the !! instead.
     */
    constructor(
        seen1: Int,
        tools: List<AppChannel>?,
        serializationConstructorMarker: Ij?
    ) : super(seen1, null) {
        if ((seen1 and 1) == 0) {
            throw bn(strings[3])
        }
        this.tools = tools!!
    }

    companion object {
        private val strings: Array<String>

        init {
            // The string table is stored as XOR-masked chunks, each followed by the length
            // of the next one; two blocks are read with different keys.
            @Suppress("UNCHECKED_CAST")
            val table = arrayOfNulls<String>(4) as Array<String>
            // With four slots, both blocks together may produce no more than four chunks before
            // index overruns the table.
            var index = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = 6
            var pos = -1
            // Key 43 serves the first block and key 29 the second. Chunk sizes start at 6 and 10,
            // and after that come from the char that trails each chunk.
            outer@ while (true) {
                var key = 43
                pos++
                var chunk = data.substring(pos, pos + chunkLength)
                var secondPass = false
                while (true) {
                    val decoded = decode(key, toChars(chunk))
                    table[index++] = decoded
                    // Skipping chunkLength leaves pos on that trailing char, so it is read before
                    // the following pos++ moves onto data.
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
                        data = ""
                        dataLength = "".length
                        chunkLength = 10
                        pos = -1
                    }
                    key = 29
                    pos++
                    chunk = data.substring(pos, pos + chunkLength)
                    secondPass = true
                }
            }
            strings = table
        }

        @JvmStatic
        fun `write$Self`(self: ReorderLocalTools, output: Hb, serialDesc: GB) {
            AbstractAction.`write$Self`(self, output, serialDesc)
            output.a(serialDesc, 0, Hj(AppChannelSerializer.INSTANCE), self.tools)
        }

        /**
         * A chunk of length 1 is XORed with 0x19 before decode; any longer chunk comes back as its
         * plain char array.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        /**
         * Position i uses mask entry i % 7, so i = 7 wraps back to entry 0. The char is XORed with
         * key XOR that entry, and the finished string is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            val length = chars.size
            var i = 0
            while (i < length) {
                val mask = when (i % 7) {
                    0 -> 43
                    1 -> 26
                    2 -> 74
                    3 -> 6
                    4 -> 74
                    5 -> 35
                    else -> 25
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
                i++
            }
            return String(chars).intern()
        }
    }
}
