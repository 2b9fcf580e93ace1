/*
 * Pairs an SSLSocketFactory with a FallbackTrustManager as an immutable value. Its equality, hash
 * and string form all derive from both fields, so two holders built from equal parts are
 * interchangeable as map keys or set entries.
 */
package com.jetbrains.toolbox

import javax.net.ssl.SSLSocketFactory

class SslSocketHolder(val socketFactory: SSLSocketFactory, val config: FallbackTrustManager) {
    override fun toString(): String {
        // Concatenates table entries around both fields, using each field's own toString.
        return strings[3] + socketFactory + strings[1] + config + ""
    }

    override fun hashCode(): Int {
        // Standard 31-multiplier combination: factory hash 2 and config hash 5 give 31 * 2 + 5 =
        // 67.
        var result = socketFactory.hashCode()
        result = 31 * result + config.hashCode()
        return result
    }

    /**
     * Reference identity short-circuits. Otherwise both fields must be equal by their own equals,
     * matching the fields hashCode uses.
     */
    override fun equals(o: Any?): Boolean {
        if (this === o) return true
        if (o !is SslSocketHolder) return false
        if (socketFactory != o.socketFactory) return false
        if (config != o.config) return false
        return true
    }

    companion object {

        private val strings: Array<String>

        // Decodes the obfuscated string table in two passes with different keys
        init {
            // Four slots fill in order. The first pass starts with segment length 13 and key 42,
            // and the second restarts at length 12 with key 122. Each later length is the char
            // code after the previous segment.
            val strArr = arrayOfNulls<String>(4)
            var i = 0
            var str = ""
            var length = "".length
            var i2 = 13
            var i3 = -1
            outer@ while (true) {
                var i4 = 42
                i3++
                var strSeqSub = str.substring(i3, i3 + i2)
                var i5 = -1
                while (true) {
                    val dK = decodeString(i4, toKeyChars(strSeqSub))
                    when (i5) {
                        0 -> {
                            strArr[i++] = dK
                            i3 += i2
                            if (i3 >= length) {
                                break@outer
                            }
                            i2 = str[i3].code
                        }
                        else -> {
                            strArr[i++] = dK
                            i3 += i2
                            if (i3 < length) {
                                i2 = str[i3].code
                                continue@outer
                            }
                            str = ""
                            length = "".length
                            i2 = 12
                            i3 = -1
                        }
                    }
                    i4 = 122
                    i3++
                    strSeqSub = str.substring(i3, i3 + i2)
                    i5 = 0
                }
            }
            strings = strArr as Array<String>
        }

        /**
         * A one-char segment is XORed with 44 before decoding.
         */
        private fun toKeyChars(s: String): CharArray {
            val toCharArray = s.toCharArray()
            if (toCharArray.size < 2) {
                toCharArray[0] = (toCharArray[0].code xor 44).toChar()
            }
            return toCharArray
        }

        /**
         * Each char is XORed with the pass key XORed with a constant picked by position modulo 7;
         * position 7 uses 102, so key 42 gives 42 xor 102 = 76. The result is interned.
         */
        private fun decodeString(i: Int, cArr: CharArray) : String {
            var length = cArr.size
            var i2 = 0
            while (true) {
                val i3 = length
                if (i3 <= i2) {
                    return String(cArr).intern()
                }
                val c = cArr[i2]
                val i4: Int
                i4 = when (i2 % 7) {
                    0 -> 102
                    1 -> 35
                    2 -> 61
                    3 -> 91
                    4 -> 101
                    5 -> 103
                    else -> 44
                }
                cArr[i2] = (c.code xor (i xor i4)).toChar()
                i2++
            }
        }

    }
}
