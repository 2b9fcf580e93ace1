/*
 * Calls source.apply with the flag, or with false when bit 0 of mask is set, for example false
 * when mask is 1 and flag is true. It throws UnsupportedOperationException when the marker is not
 * null.
 */
package com.jetbrains.toolbox

/**
 * Calls [ItemSource2.apply], using `false` when bit 0 of the mask is set;
 * a non-null marker is rejected.
 */
object DefaultArgHelper {
    // @formatter:off
    private val message: String = decodeString(47, xorChars(
        ""
    ))

    @JvmStatic
    fun invokeWithDefault(source: ItemSource2, flag: Boolean, mask: Int, marker: Any?): Boolean {
        if (marker != null) {
            throw UnsupportedOperationException(message)
        }
        var value = flag
        // Only bit 0 is tested, so a mask of 2 passes the flag through unchanged.
        if (mask and 1 != 0) {
            value = false
        }
        return source.apply(value)
    }

    private fun xorChars(s: String): CharArray = s.toCharArray().also { if (it.size < 2) it[0] = (it[0].toInt() xor 0x52).toChar() }
    private fun decodeString(key: Int, chars: CharArray): String { var i = 0; while (i < chars.size) { val m = when (i % 7) {
        0 -> 67; 1 -> 26; 2 -> 82; 3 -> 15; 4 -> 119; 5 -> 4; else -> 82
    }; chars[i] = (chars[i].toInt() xor (key xor m)).toChar(); i++ }; return String(chars).intern() }
    // @formatter:on
}
