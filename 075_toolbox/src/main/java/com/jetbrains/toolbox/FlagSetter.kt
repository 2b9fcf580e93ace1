/*
 * Callback that writes its fixed Boolean into an fR object through the method a, with the second
 * entry of a small decoded string table as the first argument.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

import org.jetbrains.annotations.NotNull

internal class FlagSetter(val flag: Boolean) : Function1<fR, Unit> {

    override fun invoke(properties: fR) {
        setFlag(properties)
    }

    /**
     * invoke delegates here; the flag is set once at construction, so every call writes the same
     * value.
     */
    fun setFlag(@NotNull properties: fR) {
        properties.a(encodedStrings[1], flag)
    }

    companion object {

        // Decodes the obfuscated string table
        private val encodedStrings: Array<String> = run {
            // The source text is read as length-prefixed chunks: the first chunk's length comes
            // from the initial value of c, and each later length is the character just before that
            // chunk.
            val ss = Array(2) { "" }
            var i = 0

            val s = ""
            val length = "".length
            var c = '\u0002'
            var index = -1

            while (true) {
                index++

                val charArray = s.substring(index, index + c.code).toCharArray()
                // A one-character chunk gets an extra XOR before the per-position pass.
                if (charArray.size < 2) {
                    charArray[0] = (charArray[0].code.toInt() xor 51).toChar()
                }

                for (n in charArray.indices) {
                    // The key repeats every seven positions within a chunk.
                    val key = when (n % 7) {
                        0 -> 51
                        1 -> 73
                        2 -> 98
                        3 -> 63
                        4 -> 59
                        5 -> 4
                        else -> 51
                    }

                    // Each character is XORed with its position key, itself XORed with a constant.
                    charArray[n] = (charArray[n].code.toInt() xor (52 xor key)).toChar()
                }

                // Interning makes equal decoded strings share one instance.
                val decoded = String(charArray).intern()

                ss[i++] = decoded
                index += c.code

                // Stops when the read position reaches the end; otherwise the character at index
                // becomes the next chunk's length.
                if (index >= length) {
                    break
                }

                c = s[index]
            }

            ss
        }
    }
}
