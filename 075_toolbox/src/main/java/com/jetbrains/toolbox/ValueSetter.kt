/*
 * Callback that writes its stored fR object, cast to fN, into another fR through the method a,
 * with the second entry of a small decoded string table as the first argument.
 */
package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

import org.jetbrains.annotations.NotNull

internal class ValueSetter(val target: fR) : Function1<fR, Unit> {

    override fun invoke(properties: fR) {
        setValue(properties)
    }

    /**
     * The cast is checked on every call, so a target that is not an fN throws ClassCastException
     * here rather than at construction.
     */
    fun setValue(@NotNull properties: fR) {
        properties.a(encodedStrings[1], target as fN)
    }

    companion object {

        // Decodes the obfuscated string table
        private val encodedStrings: Array<String> = run {
            // The source is read as length-prefixed chunks: the first length is the initial value
            // of c, and each later length is the character just before its chunk.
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
                    charArray[0] = (charArray[0].code.toInt() xor 116).toChar()
                }

                for (n in charArray.indices) {
                    val key = when (n % 7) {
                        0 -> 72
                        1 -> 10
                        2 -> 57
                        3 -> 57
                        4 -> 73
                        5 -> 114
                        else -> 116
                    }

                    // Each character is XORed with a key that repeats every seven positions,
                    // itself XORed with a constant.
                    charArray[n] = (charArray[n].code.toInt() xor (2 xor key)).toChar()
                }

                // Interning lets equal decoded strings share one instance.
                val decoded = String(charArray).intern()

                ss[i++] = decoded
                index += c.code

                // Stops when the read position reaches the end; otherwise the character at index
                // gives the next chunk's length.
                if (index >= length) {
                    break
                }

                c = s[index]
            }

            ss
        }
    }
}
