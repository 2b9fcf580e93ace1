/*
 * Wraps an Int as a ComparableValue that orders numerically among IntValues and ranks above any
 * other ComparableValue.
 */
package com.jetbrains.toolbox

class IntValue(private val value: Int) : ComparableValue() {

    /**
     * Returning 1 for any non-IntValue, while StringValue returns -1 for any non-StringValue,
     * keeps mixed comparisons consistent: every StringValue sorts before every IntValue.
     */
    public override fun compareTo(other: ComparableValue): Int {
        return if (other is IntValue) {
            value.compareTo(other.value)
        } else {
            1
        }
    }

    override fun toString(): String {
        return value.toString()
    }

    companion object {
        private val label: String = xorDecode(86, toXorChars(""))

        /**
         * A one-character input gets an extra XOR on its only char before xorDecode runs.
         */
        private fun toXorChars(s: String?): CharArray {
            val cs = s!!.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x52).toChar()
            }
            return cs
        }

        private fun xorDecode(i: Int, cs: CharArray): String {
            val length = cs.size
            var i2 = 0
            while (i2 < length) {
                val i7 = when (i2 % 7) {
                    0 -> 5
                    1 -> 49
                    2 -> 121
                    3 -> 12
                    4 -> 15
                    5 -> 84
                    else -> 82
                }
                cs[i2] = (cs[i2].code xor (i xor i7)).toChar()
                i2++
            }
            return String(cs).intern()
        }
    }
}
