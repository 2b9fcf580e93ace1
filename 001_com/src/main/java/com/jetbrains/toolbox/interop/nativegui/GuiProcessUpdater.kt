/*
 * Converts a NamedValue into a response with createResponse and passes that response to the
 * updater's a. The conversion is exposed as a suspending operator invoke, so an instance can be
 * called like a function. Any exception from either step reaches the caller. The companion's
 * two-entry string table is built once, when the class initialises.
 */
package com.jetbrains.toolbox.interop.nativegui

import c.a.a.Do

import com.jetbrains.toolbox.NamedValue

internal class GuiProcessUpdater(private val updater: Do) {
    companion object {
        private val strings: Array<String> = buildStrings()

        // Decodes the obfuscated string table made of length-prefixed chunks
        private fun buildStrings(): Array<String> {
            val array = arrayOfNulls<String>(2)
            var count = 0
            val blob = ""
            val length = blob.length
            // The first chunk's length comes from this constant; each later length is read from
            // the character just before its chunk.
            var chunk = '/'.code
            var pos = -1
            while (true) {
                pos++
                array[count++] = decode(48, toChars(blob.substring(pos, pos + chunk)))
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
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7a).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 74
                    1 -> 107
                    2 -> 115
                    3 -> 54
                    4 -> 26
                    5 -> 43
                    else -> 122
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    suspend operator fun invoke(item: NamedValue) {
        // Conversion runs first, so a failure in createResponse means updater.a is never called.
        val response = createResponse(item)
        updater.a(response)
    }
}
