/*
 * Formats a byte as two lowercase hex digits, read as unsigned: 10 gives "0a", -1 gives "ff".
 */
package com.jetbrains.toolbox

object ByteToHex : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence {
        return java.lang.Byte.toUnsignedInt(value).toString(16).let { if (it.length == 2) it else "0$it" }
    }
}
