/*
 * Fetches one message body from a NativePump. The suspending invoke calls d() on the pump's
 * messages and returns the payload of its result, or null when d() yields null. Nothing here
 * catches exceptions, so failures reach the caller. A two-entry string table is built once, when
 * the class initialises.
 */
package com.jetbrains.toolbox.interop.nativegui

import c.a.Cl

internal class ReadBytesTask(private val pump: NativePump) {
    companion object {
        private val strings: Array<String> = buildStrings()

        // Decodes the obfuscated string table made of length-prefixed chunks
        private fun buildStrings(): Array<String> {
            val array = arrayOfNulls<String>(2)
            var count = 0
            val blob = ""
            val length = blob.length
            // The first chunk's length comes from this constant; later lengths are read from the
            // blob itself.
            var chunk = '\n'.code
            var pos = -1
            while (true) {
                pos++
                array[count++] = decode(108, toChars(blob.substring(pos, pos + chunk)))
                pos += chunk
                if (pos >= length) {
                    break
                }
                chunk = blob[pos].code
            }

            @Suppress("UNCHECKED_CAST")
            return array as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only a chunk shorter than two characters gets this extra XOR, which is applied
            // before decode's positional masks.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x40).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 125
                    1 -> 105
                    2 -> 55
                    3 -> 29
                    4 -> 121
                    5 -> 119
                    else -> 64
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    /**
     * The safe call short-circuits, so payload is read only from a non-null result, and a null
     * result becomes the null return.
     */
    suspend operator fun invoke(scope: Cl): ByteArray? = pump.messages.d()?.payload
}
