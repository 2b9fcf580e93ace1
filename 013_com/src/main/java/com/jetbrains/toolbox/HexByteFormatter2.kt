/*
 * Formats a byte as two lowercase hex digits, so -1 becomes ff and 10 becomes 0a.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

object HexByteFormatter2 : Lambda<CharSequence>(1), Function1<Byte, CharSequence> {
    override operator fun invoke(p1: Byte): CharSequence =
        p1.toInt().and(0xff).toString(16).let { if (it.length == 2) it else "0$it" }
}
