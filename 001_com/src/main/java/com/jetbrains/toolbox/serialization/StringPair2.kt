/*
 * Holds two non-null strings that are checked against a bitmask of which fields were present, and
 * compares and hashes pairs by both values. The init block tests bit 0 before assigning first and
 * bit 1 before assigning second, so construction fails unless both bits are set. The companion
 * builds the text table used by toString and the error paths, and writeSelf writes first at index
 * 0 and second at index 1, the same order as those bits.
 */
package com.jetbrains.toolbox.serialization

import c.b.Gq
import c.b.b.GB
import c.b.bn
import c.b.c.Hb
import c.b.d.Ij

@Gq
class StringPair2(
    seen1: Int,
    first: String?,
    second: String?,
    serializationConstructorMarker: Ij?,
) {
    val first: String

    val second: String

    override fun toString(): String {
        // Places the two fields between table entries 2 and 0, so equal pairs give equal text.
        return strings[2].toString() + first + strings[0].toString() + second + ""
    }

    override fun hashCode(): Int {
        // Field order matters: if first hashes to 1 and second to 2 the result is 33, but swapping
        // them gives 63.
        return first.hashCode() * 31 + second.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this !== other) {
            if (other !is StringPair2) return false
            return (
                this.first == other.first &&
                    this.second == other.second
            )
        }
        return true
    }

    init {
        // Bit 0 marks first as present, so a seen1 of 2 fails here before second is checked.
        if ((seen1 and 1) == 0) throw bn(strings[4])
        // The !! still throws if first is null even when its bit is set.
        this.first = first!!
        // Bit 1 marks second as present; a seen1 of 3 or Integer.MAX_VALUE passes both checks.
        if ((seen1 and 0b10) == 0) {
            throw bn(strings[1])
        }
        this.second = second!!
    }

    companion object StringPairCompanion2 {

        private val strings: Array<String?>

        init {
            // Decodes the obfuscated string table from two length-prefixed blobs.
            val table = arrayOfNulls<String>(7)
            var count = 0
            var blob = ""
            var length = blob.length
            // Every later chunk takes its length from the character just before it, and this is
            // the length of the first chunk.
            var chunkLength = '\b'.code
            var key = 80
            var pos = -1
            var lastBlob = false
            while (true) {
                pos++
                table[count++] = decode(key, toChars(blob.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = blob[pos].code
                    continue
                }
                if (lastBlob) break
                blob = ""
                length = blob.length
                chunkLength = '\n'.code
                key = 109
                pos = -1
                lastBlob = true
            }
            strings = table
        }

        @JvmStatic
        fun writeSelf(
            obj: StringPair2,
            f: Hb,
            desc: GB,
        ) {

            val sd = desc
            val str = obj.first
            val c = sd
            // Indexes 0 and 1 here match the bit positions that init checks.
            f.a(c, 0, str)
            val str0 = obj.second
            val c0 = sd
            f.a(c0, 1, str0)
        }

        private fun toChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // A single-character chunk gets an extra xor with 0x13 before the shared decode step.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x13).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask repeats every seven characters, and each character is xored with key
                // xor mask.
                val mask = when (index % 7) {
                    0 -> 124
                    1 -> 32
                    2 -> 3
                    3 -> 59
                    4 -> 42
                    5 -> 81
                    else -> 19
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
