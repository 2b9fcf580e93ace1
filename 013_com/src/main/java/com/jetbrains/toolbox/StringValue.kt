/*
 * Wraps a String as a ComparableValue ordered by String.compareTo among StringValues and ranked
 * below any other ComparableValue.
 */
package com.jetbrains.toolbox

class StringValue(private val value: String) : ComparableValue() {

    /**
     * The -1 here mirrors IntValue's 1, so comparing a StringValue with an IntValue gives opposite
     * signs from each side.
     */
    public override fun compareTo(other: ComparableValue): Int {
        return if (other is StringValue) {
            value.compareTo(other.value)
        } else {
            -1
        }
    }

    override fun toString(): String {
        return value
    }

    companion object {
        private val label: String = xorDecode(7, toXorChars(""))

        private fun toXorChars(s: String?): CharArray {
            val cs = s!!.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x79).toChar()
            }
            return cs
        }

        /**
         * Each char is XORed with i combined with a per-position key that cycles every seven
         * chars, and the result is interned.
         */
        private fun xorDecode(i: Int, cs: CharArray): String {
            val length = cs.size
            var i2 = 0
            while (i2 < length) {
                val i7 = when (i2 % 7) {
                    0 -> 52
                    1 -> 36
                    2 -> 124
                    3 -> 33
                    4 -> 35
                    5 -> 126
                    else -> 121
                }
                cs[i2] = (cs[i2].code xor (i xor i7)).toChar()
                i2++
            }
            return String(cs).intern()
        }
    }
}
