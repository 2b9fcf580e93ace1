/*
 * Holds an applicationId and an applicationPath on top of BaseMessage. Its companion writes both
 * fields after the base ones, and its constructor takes a presence bitmask. The constructor passes
 * that bitmask to BaseMessage, then requires bit 1 for applicationId and bit 2 for
 * applicationPath. When either bit is clear it throws bn with a string from the companion's table,
 * which is decoded once when the companion initialises.
 */
package com.jetbrains.toolbox

import c.b.Gr
import c.b.Gs
import c.b.b.GD
import c.b.bn
import c.b.c.Hd
import c.b.d.Il

@Gs
@Gr("updateLocalApplication")
class UpdateLocalApplication : BaseMessage {
    val applicationId: String
    val applicationPath: String

    companion object Companion {
        private val strings: Array<String> = readStrings()

        @JvmStatic
        fun writeSelf(self: UpdateLocalApplication, output: Hd, serialDesc: GD) {
            // Base fields go first, then indices 0 and 1, which are the indices whose presence the
            // constructor's bits 1 and 2 check.
            BaseMessage.writeBase(self, output, serialDesc)
            output.a(serialDesc, 0, self.applicationId)
            output.a(serialDesc, 1, self.applicationPath)
        }

        // Rebuilds the string table from its two encoded blocks.
        private fun readStrings(): Array<String> {
            val table = ArrayList<String>()
            readBlock("", 4, 74, table)
            readBlock("", 7, 30, table)
            return table.toTypedArray()
        }

        // A block holds a first chunk of the given length, then chunks each preceded by their length char.
        private fun readBlock(block: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var length = firstLength
            var start = 0
            while (true) {
                into.add(unmask(key, flipSingle(block.substring(start, start + length))))
                start += length
                if (start >= block.length) return
                length = block[start].code
                start++
            }
        }

        private fun flipSingle(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x46).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 66
                    1 -> 123
                    2 -> 122
                    3 -> 118
                    4 -> 112
                    5 -> 68
                    else -> 70
                }
                // For example, key 74 at position 0 xors the char with 74 xor 66 = 8.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    constructor(seen1: Int, applicationId: String?, applicationPath: String?, serializationConstructorMarker: Il?) : super(seen1, null) {
        // For example, seen1 = 2 fails here even though applicationPath was given, while seen1 = 3
        // or Int.MAX_VALUE passes both checks. A set bit with a null value fails at !! instead.
        if ((seen1 and 1) == 0) throw bn(strings[3])
        this.applicationId = applicationId!!
        if ((seen1 and 2) == 0) throw bn(strings[1])
        this.applicationPath = applicationPath!!
    }
}
