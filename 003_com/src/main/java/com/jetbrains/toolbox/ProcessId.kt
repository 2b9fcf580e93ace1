/*
 * Wraps a process id as a value that is compared and hashed on the id. Its text form is a prefix,
 * decoded once at companion initialization, followed by the number.
 */
package com.jetbrains.toolbox

class ProcessId (
        val pid: Long
        ) {
    override fun hashCode(): Int {
        // Long.hashCode folds the high 32 bits into the low ones, so a small non-negative id such
        // as 5 hashes to 5.
        return pid.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        return this === other || other is ProcessId
                && pid.equals(other.pid)
    }

    override fun toString(): String {
        return "$prefix$pid"
    }
    companion object {
        /**
         * Computed once per class load, so every toString call reuses the same interned prefix.
         */
        private val prefix = decryptString(60, toXorChars(""))

        // Each character is XOR-ed with the offset and a key that cycles through seven values.
        private fun decryptString(offset: Int, xorString: CharArray) : String {
            for (xorIndex in xorString.indices) {
                val ch = xorString[xorIndex].toInt()
                val keyChar = when (xorIndex % 7) {
                    0 -> 107
                    1 -> 89
                    2 -> 32
                    3 -> 95
                    4 -> 5
                    5 -> 84
                    else -> 80
                }
                // With offset 60 at index 0 the effective key is 60 xor 107 = 87.
                xorString[xorIndex] = (ch xor (offset xor keyChar)).toChar()
            }
            return String(xorString).intern()
        }

        private fun toXorChars(xorString : String) : CharArray {
            val charArray = xorString.toCharArray()
            if (charArray.size < 2) {
                // 0x50 is 80, which matches the key used at index 6.
                charArray[0] = (charArray[0].toInt() xor 0x50).toChar()
            }
            return charArray
        }
    }

}
