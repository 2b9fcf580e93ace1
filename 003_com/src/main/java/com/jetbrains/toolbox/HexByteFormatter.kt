/*
 * Formats a byte as two lowercase hex digits: -1 becomes ff, 10 becomes 0a.
 */
package com.jetbrains.toolbox

private object HexByteFormatter: (Byte) -> CharSequence {
    override fun invoke(b: Byte): CharSequence =
        Integer.toHexString(b.toInt().and(255)).let { s -> if (s.length == 2) s else ("0" + s) }
}
