/*
 * When invoked, hands the value given at construction to reader.setHeader unchanged. The value may
 * be null, and it is passed as null in that case. Implementing (ArchiveReader) -> Unit lets an
 * instance be passed as a callback.
 */
package com.jetbrains.toolbox

internal class WriteValue(private val value: String?) : (ArchiveReader) -> Unit {
    override fun invoke(reader: ArchiveReader) {
        writeValue(reader)
    }

    fun writeValue(reader: ArchiveReader) {
        reader.setHeader(value)
    }

    companion object {
        /**
         * label is decoded as a single string with key 60 when the companion initializes, using
         * the same two-step decode as the other tables.
         */
        private val label: String = decodeString(60, decodeChars(""))

        private fun decodeChars(s: String): CharArray {
            val result = s.toCharArray()
            if (result.size < 2) {
                result[0] = (result[0].code xor 30).toChar()
            }
            return result
        }

        /**
         * XORs each char with key xor a value chosen by index mod 7, then interns the result.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            var i = -1
            var k = key
            var j = 0
            while (j < chars.size) {
                i = j % 7
                chars[j] = (chars[j].code xor (k xor (when (i) {
                    0 -> 50
                    1 -> 36
                    2 -> 33
                    3 -> 38
                    4 -> 108
                    5 -> 25
                    else -> 30
                }))).toChar()
                j++
            }
            return String(chars).intern()
        }
    }
}
