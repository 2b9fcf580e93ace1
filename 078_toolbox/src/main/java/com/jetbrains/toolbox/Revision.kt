/*
 * Wraps a raw fR record and reads a size and a label from it through ItemUtils, using keys from a
 * string table decoded at class load. Size drives hasSize and isSmallerThan, while equality and
 * hashing depend only on the wrapped record.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class Revision(private val raw: fR) {
    /**
     * Zero and negative sizes both count as having no size.
     */
    fun hasSize(): Boolean = getSize() > 0
    fun getRaw(): fR = raw
    fun getSize(): Int = ItemUtils.getInt(raw.a(strings[1]))
    fun getLabel(): String = ItemUtils.getString(raw.a(strings[2]))
    fun isSmallerThan(other: Revision): Boolean = getSize() < other.getSize()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass rather than using is means a subclass instance never equals a plain
        // Revision.
        if (javaClass != other?.javaClass) return false
        other as Revision
        // Two revisions with the same size and label but different raw objects are not equal.
        if (raw != other.raw) return false
        return true
    }

    override fun hashCode(): Int = raw.hashCode()

    companion object {
        private val strings = buildStrings()

        // The string table is stored enciphered and decoded once at class load.
        private fun buildStrings(): Array<String> {
            val table = arrayOfNulls<String>(4)
            val count = decodeBlob("", 4, 97, table, 0)
            decodeBlob("", 4, 127, table, count)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        // Splits a blob of length-prefixed segments and deciphers each into the table.
        private fun decodeBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var count = start
            var length = firstLength
            var pos = 0
            while (true) {
                table[count++] = decipher(key, blob.substring(pos, pos + length))
                pos += length
                if (pos >= blob.length) return count
                length = blob[pos].code
                pos++
            }
        }

        // Each char is XORed with key xor mask[i % 7]. With key 97 the first char uses 97 xor 42 =
        // 75, and the eighth char reuses that value. A one-char segment is also XORed with 0x3c
        // first.
        private fun decipher(key: Int, text: String): String {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3c).toChar()
            }
            val mask = intArrayOf(42, 4, 96, 6, 33, 88, 60)
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
