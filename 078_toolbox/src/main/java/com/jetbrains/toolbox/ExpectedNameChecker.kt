/*
 * Checks whether a title equals the second entry of a two-entry string table that the companion
 * decodes once, when the class loads.
 */
package com.jetbrains.toolbox

class ExpectedNameChecker {
    /**
     * The comparison is exact and case-sensitive, through String equality; AppState uses it both
     * for isCompatible and to gate startInstall.
     */
    fun matchesExpected(str: String): Boolean = str == strings[1]

    companion object {
        private val strings: Array<String>
        /**
         * Uses the same position-masked XOR scheme as AppState but with its own mask table; every
         * entry here is decoded with key 84.
         */
        private fun xorJ(i: Int, str: String): String {
            val arr = str.toCharArray()
            if (arr.size < 2) arr[0] = (arr[0].code xor 0x58).toChar()
            for (i2 in arr.indices) {
                val gen: Int = when (i2 % 7) {
                    0 -> 102
                    1 -> 47
                    2 -> 115
                    3 -> 51
                    4 -> 124
                    5 -> 11
                    else -> 88
                }
                arr[i2] = (arr[i2].code xor (i xor gen)).toChar()
            }
            return (String(arr) as java.lang.String).intern()
        }

        // Decodes the string table.
        init {
            val str = ""
            val strArr = arrayOfNulls<String>(2)
            val length = "".length
            var length2 = 0
            // The first entry has length 15, and each later length is the character right after
            // the previous entry.
            var i2 = 15
            var i3 = -1
            while (true) {
                i3++
                strArr[length2] = xorJ(84, str.substring(i3, i3 + i2))
                length2++
                i3 += i2
                if (i3 >= length) {
                    break
                }
                i2 = str[i3].code
            }
            strings = strArr as Array<String>
        }
    }
}
