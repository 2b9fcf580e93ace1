/*
 * Writes a fixed fR value, target, into another fR under the first string of a table that the
 * companion's init fills through decode when the class loads. b forwards its argument to putEntry,
 * which calls a on that argument with the key strings[0] and target.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR
import kotlin.jvm.a.vr

internal class EntryValueSetter(val target: fR) : vr<fR, Unit> {

    override fun b(p1: fR) {
        this.putEntry(p1)
    }

    fun putEntry(json: fR) {
        json.a(strings[0], target)
    }

    companion object {

        private val strings: Array<String>

        /**
         * Reverses a per-character XOR in place and returns the interned result. Each char is
         * XORed with key xor a salt chosen by index mod 7. For key 26 at index 9, 9 mod 7 is 2, so
         * the salt is 120 and the mask is 26 xor 120 = 98.
         */
        private fun decode(key: Int, value: CharArray): String {
            var index = 0

            while (true) {
                if (value.size <= index) {
                    return String(value).intern()
                }

                val salt: Int
                when (index % 7) {
                    0 -> salt = 112
                    1 -> salt = 14
                    2 -> salt = 120
                    3 -> salt = 21
                    4 -> salt = 28
                    5 -> salt = 116
                    else -> salt = 96
                }

                value[index] = (value[index].code xor (key xor salt)).toChar()
                ++index
            }
        }

        // Unpacks the string table
        init {
            val table = Array(2) { "" }
            var count = 0
            val packed = ""
            val packedLength = packed.length
            var chunkLength = 6
            var offset = -1

            while (true) {
                offset++
                val chars = packed.substring(offset, offset + chunkLength).toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0x60).toChar()
                }

                table[count++] = decode(26, chars)
                offset += chunkLength
                if (offset >= packedLength) {
                    break
                }

                chunkLength = packed[offset].code
            }

            strings = table
        }
    }
}
