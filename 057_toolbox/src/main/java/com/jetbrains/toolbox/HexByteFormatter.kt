/*
 * Formats a byte as exactly two uppercase hex digits, for use as a function.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal object HexByteFormatter : Lambda<CharSequence>(1), Function1<Byte, CharSequence> {

    override operator fun invoke(value: Byte): CharSequence {
        return format(value)
    }

    fun format(value: Byte): CharSequence {
        // Masking with 255 maps -1 to "FF"; 10 gives "A", which is padded to "0A".
        val hex = Integer.toHexString(value.toInt() and 255).uppercase()
        if (hex.length == 2) {
            return hex
        }
        return "0$hex"
    }
}
