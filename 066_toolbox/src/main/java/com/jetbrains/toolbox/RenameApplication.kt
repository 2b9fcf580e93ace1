/*
 * Holds the three string fields of a renameApplication action and moves them into and out of
 * serialized form. The hidden constructor rebuilds an instance from a presence bitmask and the raw
 * values, and throws for any field whose bit is clear. write$Self emits the base class part first
 * and then each field by index. The error text for a missing field is read from a six-entry table
 * that the companion's init fills once from two masked blocks.
 */
package com.jetbrains.toolbox

import c.b.Gp
import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Ij
import kotlin.jvm.JvmStatic

@Gq
@Gp("renameApplication")
class RenameApplication : AbstractAction {
    val name: String
    val path: String
    val version: String

    @Deprecated(
        message = "This synthesized declaration should not be used directly",
        replaceWith = ReplaceWith(expression = ""),
        level = DeprecationLevel.HIDDEN
    )
    /**
     * Bit 0 of seen1 stands for name, bit 1 for path and bit 2 for version. For example, seen1 = 3
     * passes the first two checks and throws at the version check. A set bit paired with a null
     * value still fails, at the !! with a NullPointerException.
     */
    constructor(
        seen1: Int,
        name: String?,
        path: String?,
        version: String?,
        serializationConstructorMarker: Ij?
    ) : super(seen1, null) {
        if ((seen1 and 1) == 0) {
            throw bn(strings[0])
        }
        this.name = name!!
        if ((seen1 and 2) == 0) {
            throw bn(strings[1])
        }
        this.path = path!!
        if ((seen1 and 4) == 0) {
            throw bn(strings[4])
        }
        this.version = version!!
    }

    companion object {
        private val strings: Array<String>

        init {
            // The string table is stored as XOR-masked chunks, each followed by the length
            // of the next one; two blocks are read with different keys.
            @Suppress("UNCHECKED_CAST")
            val table = arrayOfNulls<String>(6) as Array<String>
            // index counts decoded entries, so the two blocks together may yield at most six
            // chunks before it runs past the table.
            var index = 0
            var data = ""
            var dataLength = "".length
            var chunkLength = 7
            var pos = -1
            // Each outer pass starts with key 98. Once the first block is exhausted, the inner
            // loop switches to key 40 and keeps it until the second block ends.
            outer@ while (true) {
                var key = 98
                pos++
                var chunk = data.substring(pos, pos + chunkLength)
                var secondPass = false
                while (true) {
                    val decoded = decode(key, toChars(chunk))
                    table[index++] = decoded
                    pos += chunkLength
                    // Skipping chunkLength leaves pos on the trailing length char, and the next
                    // pos++ steps past it onto chunk data.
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
                        // First block finished: reset the cursor so the second block is read from
                        // its own start with a first chunk of 4.
                        data = ""
                        dataLength = "".length
                        chunkLength = 4
                        pos = -1
                    }
                    key = 40
                    pos++
                    chunk = data.substring(pos, pos + chunkLength)
                    secondPass = true
                }
            }
            strings = table
        }

        @JvmStatic
        fun `write$Self`(self: RenameApplication, output: Hb, serialDesc: GB) {
            AbstractAction.`write$Self`(self, output, serialDesc)
            output.a(serialDesc, 0, self.name)
            output.a(serialDesc, 1, self.path)
            output.a(serialDesc, 2, self.version)
        }

        /**
         * Only a one-char chunk gets an extra XOR with 0x2d before decode; longer chunks pass
         * through unchanged.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2d).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed in place with key XOR the mask at position i % 7, so index 9 uses the
         * entry for 2. intern then returns the pooled copy of the result.
         */
        private fun decode(key: Int, chars: CharArray): String {
            val length = chars.size
            var i = 0
            while (i < length) {
                val mask = when (i % 7) {
                    0 -> 113
                    1 -> 70
                    2 -> 68
                    3 -> 94
                    4 -> 76
                    5 -> 42
                    else -> 45
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
                i++
            }
            return String(chars).intern()
        }
    }
}
