/*
 * Formats a number's low byte as two uppercase hex digits, e.g. 10 gives "0A", 255 gives "FF" and
 * 300 gives "2C".
 */
package com.jetbrains.toolbox

object HexByteFormatter : Function1<Number, CharSequence> {
    override fun invoke(p1: Number): CharSequence {
        return Integer.toHexString(p1.toByte().toInt() and 0xff).uppercase().let { if (it.length == 2) it else "0" + it }
    }
}
