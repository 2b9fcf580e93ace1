/*
 * Pairs a title and a value with the ItemBundle they describe, compared by value across all three
 * fields. toString mixes those values with a six-entry table that the companion decodes once,
 * using the same chunk and cycling-XOR scheme as ItemBundle with other constants.
 */
package com.jetbrains.toolbox

class ItemEntry(val title: String, val value: String, val details: ItemBundle) {
    override fun toString(): String = decodedStrings[3] + title + decodedStrings[2] + value + decodedStrings[0] + details + ""


    /**
     * Hashes the fields in the order equals checks them, with multiplier 31; details brings its
     * own five-field hash, so the result depends on every bundle field.
     */
    override fun hashCode(): Int = 31 * (31 * title.hashCode() + value.hashCode()) + details.hashCode()


    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is ItemEntry) {
            return false
        }
        // details is compared with ItemBundle.equals, so two entries match only when their bundles
        // match field by field.
        return this.title == other.title && this.value == other.value && this.details == other.details
    }
    companion object {
        // Decodes the length-prefixed, XOR-scrambled string table
        @Suppress("UNCHECKED_CAST")
        private val decodedStrings: Array<String> = arrayOfNulls<String>(6).apply {
            var i = 0
            val data = ""
            // Chunk lengths start at 8 here and at 5 in the second loop; each later length comes
            // from the data.
            var len = 8
            var pos = -1
            while (true) {
                pos++
                val chunk = toDecodeChars(data.substring(pos, pos + len))
                this[i++] = decodeString(91, chunk)
                pos += len
                if (pos >= data.length) break
                len = data[pos].code
            }
            val data2 = ""
            len = 5
            var pos2 = -1
            while (true) {
                pos2++
                val chunk2 = toDecodeChars(data2.substring(pos2, pos2 + len))
                this[i++] = decodeString(30, chunk2)
                pos2 += len
                if (pos2 >= data2.length) break
                len = data2[pos2].code
            }
        } as Array<String>
        private fun toDecodeChars(string: String): CharArray {
            val c = string.toCharArray()
            // Only one-character chunks change here: their char is XORed with 107.
            if (c.size < (2).toChar().code) {
                c[0] = (c[0].code xor 107).toChar()
            }
            return c
        }
        private fun decodeString(secret: Int, data: CharArray): String {
            val len = data.size
            for (i in 0..<len) {
                // With secret 91, position 1 uses 2 xor 91 = 89.
                val mixin = when(i % 7) {
                    0 -> 5
                    1 -> 2
                    2 -> 106
                    3 -> 12
                    4 -> 104
                    5 -> 116
                    else -> 107
                } xor secret
                data[i] = (data[i].code xor mixin).toChar()
            }
            return data.concatToString().intern()
        }
    }
}
