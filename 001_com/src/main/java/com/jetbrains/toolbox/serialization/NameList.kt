/*
 * Wraps a required list of strings that can only be built from a presence mask and a decoded list,
 * and the companion writes that list back as element 0. Construction fails unless the mask marks
 * element 0 as present, so every instance holds a non-null list. Equality, hashing and text form
 * depend only on that list. The text prefix comes from a string table that the companion builds
 * once, when it is initialized.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Hj
import c.b.d.Ij
import c.b.d.Il

@Gq
class NameList {
    private val names: List<String>

    /**
     * Bit 0 of seen0 must be set, or bn is thrown with the first decoded string. A set bit with a
     * null list still fails at the !! check, for example seen0 = 1 with names = null.
     */
    constructor(seen0: Int, names: List<String>?, serializationConstructorMarker: Ij?) {
        if (seen0 and 0x1 == 0) throw bn(strings[0])
        this.names = names!!
    }

    override fun toString(): String = StringBuilder().apply {
        append(strings[2]).append(names)
    }.append("").toString()

    override fun hashCode(): Int = names?.hashCode() ?: 0

    override fun equals(other: Any?): Boolean = this === other || other is NameList && names == other.names

    companion object NameListCompanion {
        private val strings: Array<String> = decodeStrings()

        @JvmStatic
        fun write(self: NameList, dataOutput: Hb, descriptor: GB) {
            // Unlike ItemList.write, this method checks nothing first, so the list is passed on
            // every call, even when it is empty.
            dataOutput.a(descriptor, 0, Hj(Il), self.names)
        }

        // Decodes the embedded string table.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(5)
            var count = 0
            var data = ""
            var length = data.length
            var partLength = 6
            var key = 93
            var pos = -1
            var secondPart = false
            while (true) {
                pos++
                result[count++] = decode(key, prepare(data.substring(pos, pos + partLength)))
                pos += partLength
                if (pos < length) {
                    partLength = data[pos].code
                    continue
                }
                if (secondPart) break
                secondPart = true
                data = ""
                length = data.length
                partLength = 4
                key = 39
                pos = -1
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepare(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x2a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 125
                    1 -> 31
                    2 -> 40
                    3 -> 22
                    4 -> 118
                    5 -> 117
                    else -> 42
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
