/*
 * Exposes a function object that turns a string into a lazy sequence of its UTF-8 bytes.
 */
package com.jetbrains.toolbox

object Utf8Bytes: (String) -> Sequence<Byte> {
    override fun invoke(s: String): Sequence<Byte> = s.toByteArray(Charsets.UTF_8).asSequence()
}
