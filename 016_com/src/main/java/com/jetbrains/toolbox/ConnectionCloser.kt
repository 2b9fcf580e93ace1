/*
 * A singleton function that resolves a target through ItemSorter.factory and, only when the
 * resolved item list is non-empty, calls g on the target with one of its decoded strings. The
 * strings are decoded once, when the object initializes.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

internal object ConnectionCloser : (fR) -> Unit {
    override fun invoke(target: fR) {
        // An empty item list returns early, so g is never called for targets that resolve to
        // nothing.
        if (ItemSorter.factory.resolve(target).getItems().size == 0) return
        target.g(ConnectionCloser.strings[1])
    }

    private val strings: Array<String> = "".decrypt(3, 9).toTypedArray()

    // Splits the encoded data into length-prefixed chunks and decodes each one.
    private fun String.decrypt(firstLength: Int, key: Int): List<String> {
        val tokens = mutableListOf<String>()

        var pos = 0
        var len = firstLength

        while (true) {
            tokens += substring(pos, pos + len).toCharKey().decrypt(key)
            pos += len
            if (pos >= length) break
            // Each chunk after the first is preceded by one character whose code gives that
            // chunk's length; pos++ steps past that character.
            len = this[pos++].code
        }

        return tokens
    }

    private fun CharArray.decrypt(k: Int): String {
        for (index in this.indices) {
            // Each character is XORed with the key combined with one of seven values picked by
            // index modulo 7, so the pattern repeats every seven characters.
            this[index] = (this[index].code xor (k xor when (index % 7) {
                0 -> 48
                1 -> 22
                2 -> 76
                3 -> 28
                4 -> 110
                5 -> 69
                else -> 113
            })).toChar()
        }

        // Interning makes equal decoded strings share one instance.
        return String(this).intern()
    }

    private fun String.toCharKey(): CharArray {
        val chars = this.toCharArray()

        // A single-character chunk gets an extra XOR with 0x71 before the main pass.
        if (chars.size < 2) chars[0] = (chars[0].code xor 0x71).toChar()

        return chars
    }
}
