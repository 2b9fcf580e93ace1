/*
 * Formats one byte as exactly two uppercase hex digits, so -1 gives FF and 10 gives 0A.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda

internal object HexByteFormatter : Lambda<CharSequence>(1), (Byte) -> CharSequence {

    override fun invoke(b: Byte): CharSequence {
        // Masking with 255 maps negative bytes into 0..255 before conversion.
        val hex = Integer.toHexString(b.toInt() and 255).toUpperCase()
        return if (hex.length == 2) hex else StringBuilder().append('0').append(hex).toString()
    }
}
