/*
 * Turns a byte into two uppercase hex digits, usable directly as a (Byte) -> CharSequence
 * transform.
 */
package com.jetbrains.toolbox

internal object HexByteMapper : (Byte) -> CharSequence {
    override fun invoke(p1: Byte): CharSequence {
        return toHex(p1)
    }

    fun toHex(b: Byte): CharSequence {
        // Masking keeps negatives in 0..255, so -1 becomes "ff".
        val gameObjects = java.lang.Integer.toHexString(b.toInt() and 0xFF)
        val nrDontcareTiles = gameObjects.toUpperCase()
        // Single digits get a leading zero: 10 gives "A", then "0A".
        return if (nrDontcareTiles.length == 2) nrDontcareTiles else ('0'.toString() + nrDontcareTiles)
    }
}
