package com.jetbrains.toolbox

/**
 * Checks an application type against the expected one.
 */
class ApplicationTypeMatcher {

    companion object {
        private val strings: Array<String> = buildStrings()

        /**
         * Returns true if [applicationType] equals the expected application type.
         */
        fun isApplicationType(applicationType: String): Boolean = applicationType == strings[1]

        private fun buildStrings(): Array<String> {
            val table = Array(2) { "" }
            var index = 0
            var data = ""
            var length = "".length
            var chunkLength = 15
            var position = -1
            while (true) {
                position++
                val decoded = decodeString(16, prepareChars(data.substring(position, position + chunkLength)))
                table[index++] = decoded
                position += chunkLength
                if (position >= length) {
                    break
                }
                chunkLength = data[position].code
            }
            return table
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code.xor(106)).toChar()
            }
            return chars
        }

        @JvmStatic
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var pos = 0
            while (length > pos) {
                val ch = chars[pos]
                val mask = when (pos % 7) {
                    0 -> 6
                    1 -> 100
                    2 -> 30
                    3 -> 77
                    4 -> 102
                    5 -> 125
                    else -> 106
                }
                chars[pos] = (ch.code.xor(key xor mask)).toChar()
                pos++
            }
            return java.lang.String(chars).intern()
        }
    }

}
