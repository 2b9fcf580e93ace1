/*
 * Wraps a node and reads licence fields from it, using keys from a seven-entry table that the
 * companion decodes once. The decoding uses the same length-prefixed segment scheme as ItemId,
 * with its own keys. isComplete requires product code, product name and email to be non-empty.
 * getPayload returns node.C(). Equality and hashing go only by the node.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class LicenseDetails(private val node: fR) {

    companion object {
        private val strings: Array<String>

        // Decodes the string table, block by block
        init {
            // The table holds seven decoded keys, filled in order from the two sources.
            val stringBlock = arrayOfNulls<String>(7)
            var index = 0
            var s = ""
            var size = "".length
            var n = 14
            var i = -1
            // The first source starts with a segment length of 14 and key 108. Once it is used up,
            // the second source starts with length 8 and key 106. Each later length is read from
            // the character that follows a segment.
            outer@ while (true) {
                var p = 108
                i += 1
                var part = s.substring(i, i + n)
                var stage = -1
                while (true) {
                    val t = decodeString(p, decodeChars(part))
                    if (stage == 0) {
                        stringBlock[index++] = t
                        i += n
                        if (i < size) {
                            n = s[i].code
                        } else {
                            break@outer
                        }
                    } else {
                        stringBlock[index++] = t
                        i += n
                        if (i < size) {
                            n = s[i].code
                            continue@outer
                        }
                        s = ""
                        size = "".length
                        n = 8
                        i = -1
                    }
                    p = 106
                    i += 1
                    part = s.substring(i, i + n)
                    stage = 0
                }
            }
            strings = stringBlock as Array<String>
        }

        private fun decodeChars(buf: String): CharArray {
            val t = buf.toCharArray()
            // Only single-character segments get this XOR with 73 before decodeString.
            if (t.size < 2) {
                t[0] = t[0].code.xor(73).toChar()
            }
            return t
        }

        private fun decodeString(p: Int, buf: CharArray): String {
            // The mask is p xor a key cycling by index mod 7. For example, index 3 uses 88, and
            // with p = 108 the mask is 108 xor 88 = 52.
            for (i in buf.indices) {
                val t =
                    when (i % 7) {
                        0 -> 25
                        1 -> 29
                        2 -> 86
                        3 -> 88
                        4 -> 92
                        5 -> 54
                        else -> 73
                    }
                buf[i] = buf[i].code.xor((p xor t)).toChar()
            }
            return String(buf).intern()
        }
    }

    /**
     * The customer name and expiry time are not part of this completeness check.
     */
    fun isComplete(): Boolean =
        getProductCode() != "" && getProductName() != "" && getEmail() != ""

    fun getProductCode(): String =
        node.a(strings[0]).getString()

    fun getProductName(): String =
        node.a(strings[1]).getString()

    fun getEmail(): String =
        node.a(strings[5]).getString()

    fun getCustomerName(): String =
        node.a(strings[6]).getString()

    /**
     * 0L is passed as the second argument of a for the strings[4] entry.
     */
    fun getExpiryTime(): Long =
        node.a(strings[4]).a(0L)

    fun getPayload(): fR =
        node.C()

    override fun equals(other: Any?): Boolean =
        node == (other as? LicenseDetails)?.node

    override fun hashCode(): Int =
        node.hashCode()

}
