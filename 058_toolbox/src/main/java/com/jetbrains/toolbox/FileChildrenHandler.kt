/*
 * Sets one property of a PropertiesFile to the value UpdateInstaller3.launcher.pathOf returns for
 * the file given at construction; that file may be null and is passed through as it is. The
 * property name is the first of two strings, decoded once in the companion object and shared by
 * every instance. invoke forwards to apply.
 */
package com.jetbrains.toolbox

import java.io.File

/**
 * Sets a property of a PropertiesFile to a value derived from the given file.
 *
 * @param file the file the property value is derived from
 */
internal class FileChildrenHandler(private val file: File?) : (PropertiesFile) -> Unit {
    fun apply(q: PropertiesFile) {
        q.setProperty(strings[0], UpdateInstaller3.launcher.pathOf(file))
    }

    override fun invoke(p1: PropertiesFile) = apply(p1)

    companion object {
        private val strings: Array<String> = decodeStrings("", 17, 127, 2)

        /** Decodes the length-prefixed chunks of [encoded]; the first chunk is [firstLength] chars long. */
        private fun decodeStrings(encoded: String, firstLength: Int, key: Int, count: Int): Array<String> {
            val result = arrayOfNulls<String>(count)
            var slot = 0
            var chunkLength = firstLength
            var index = 0
            while (true) {
                // Each chunk fills the next slot in order, so the array sized by count fills front
                // to back until the encoded text is used up.
                result[slot++] = decrypt(key, prepareChars(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= encoded.length) break
                chunkLength = encoded[index].code
                index++
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            // Only a chunk shorter than two chars gets this extra XOR with 0x35 before the
            // per-position pass in decrypt.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x35).toChar()
            }
            return chars
        }

        private fun decrypt(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 7
                    1 -> 7
                    2 -> 74
                    3 -> 37
                    4 -> 110
                    5 -> 76
                    else -> 53
                }
                // The mask repeats every 7 chars, so with key 127 positions 2 and 9 are both XORed
                // with 127 xor 74 = 53.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
