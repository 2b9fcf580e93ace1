/*
 * Answers queries about the process arguments using a string table built once in the companion
 * init. Each hasFlag method tests for an exact table entry anywhere in the array. The option
 * getters read the argument right after a table entry, defaulting to an empty string or 0L.
 */
package com.jetbrains.toolbox

class CommandLineArgs(val arguments: Array<String>) {
    fun hasFlag1() = arguments.contains(strings[2])
    fun hasFlag2() = arguments.contains(strings[3])
    fun hasFlag3() = arguments.contains(strings[0])
    fun hasFlag4() = arguments.contains(strings[1])
    fun hasFlag5() = arguments.contains(strings[8])
    fun hasFlag6() = arguments.contains(strings[5])
    fun getStringOption(): String = lookupValue(arguments, strings[4]).orEmpty()
    /**
     * A following value that is not a valid Long makes toLong throw NumberFormatException.
     */
    fun getLongOption(): Long = findValue(arguments, strings[6]) { it.toLong() } ?: 0L

    private fun lookupValue(args: Array<String>, key: String): String? = findValue(args, key) { it }

    // Only a key that is followed by a value counts
    private fun <T : Any> findValue(args: Array<String>, key: String, fn: (String) -> T): T? {
        // indexOf returns the first match or -1, so only the value after a key's first occurrence
        // is used.
        val index = args.indexOf(key)
        // Example: args [x, k, 7] with key k give index 1, and 1 < 2, so fn gets 7; k as the last
        // element gives null.
        val at = 0 <= index && index < args.size - 1
        return if (at) fn.invoke(args[index + 1]) else null
    }

    companion object {
        private val strings: Array<String>

        // Decodes the obfuscated string table in two passes
        init {
            // Slots fill in order, counted by i. After the first segment, each segment's length is
            // the char code that follows the previous segment. Once a source ends, the second pass
            // restarts with length 9.
            val strArr = arrayOfNulls<String>(9)
            var i = 0
            var str = ""
            var length = "".length
            var i2 = 15
            var i3 = -1
            outer@ while (true) {
                var i4 = 26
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
                            i2 = 9
                            i3 = -1
                        }
                    }
                    i4 = 26
                    i3++
                    strSeqSub = str.substring(i3, i3 + i2)
                    i5 = 0
                }
            }
            strings = strArr as Array<String>
        }

        /**
         * A one-char segment also has that char XORed with 10.
         */
        private fun toKeyChars(s: String): CharArray {
            val toCharArray = s.toCharArray()
            if (toCharArray.size < 2) {
                toCharArray[0] = (toCharArray[0].code xor 10).toChar()
            }
            return toCharArray
        }

        /**
         * Each char is XORed with key i XORed with a constant picked by position modulo 7;
         * position 8 uses 72, so key 26 gives 82. The result is interned.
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
                    0 -> 108
                    1 -> 72
                    2 -> 101
                    3 -> 23
                    4 -> 75
                    5 -> 78
                    else -> 10
                }
                cArr[i2] = (c.code xor (i xor i4)).toChar()
                i2++
            }
        }

    }
}
