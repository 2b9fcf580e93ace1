/*
 * Maps a string through Registry.encode using Registry.Base64Encoder.
 */
package com.jetbrains.toolbox

internal object StringEncoder : (String) -> CharSequence {
    override fun invoke(p1: String) = Registry.encode(Registry.Base64Encoder, p1)
}
