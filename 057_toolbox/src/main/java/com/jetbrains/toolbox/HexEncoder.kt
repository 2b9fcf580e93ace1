/*
 * Formats a byte as two lowercase hex digits; for example, -1 becomes ff and 10 becomes 0a.
 */
package com.jetbrains.toolbox

internal object HexEncoder : (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence {
        return toHexString(b)
    }

    fun toHexString(b: Byte): CharSequence {
        val h = Integer.toHexString(b.toInt() and 0xff)
        return if (h.length == 2) h else "0$h"
    }
}
