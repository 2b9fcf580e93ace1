/*
 * Calls execute on the owner of its TrayMenuItemListener each time it is invoked, and ignores the
 * scope argument. The companion builds a two-entry string table once, when the class is
 * initialized, by cutting one encoded string into length-prefixed parts and unmasking each part
 * with the two helpers below.
 */
package com.jetbrains.toolbox.interop.nativegui

import c.a.Bv

internal class NativeGuiScopeLambda(private val listener: TrayMenuItemListener) {
    suspend operator fun invoke(scope: Bv) {
        listener.owner.execute()
    }
    companion object {
        // Encoded string table: parts are split by length-prefix characters, then unmasked per character
        private val messages: Array<String> = run {
            val decoded = Array(2) { "" }
            var count = 0
            val encoded = ""
            val length = encoded.length
            // The first part is 47 characters long, the code of '/'. Each later length is read
            // from the prefix character that follows a part.
            var partLength = '/'.code
            var position = -1
            while (true) {
                position++
                decoded[count++] = decodeChars(62, maskedChars(encoded.substring(position, position + partLength)))
                position += partLength
                if (position >= length) {
                    break
                }
                partLength = encoded[position].code
            }
            decoded
        }

        private fun maskedChars(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 3).toChar()
            }
            return chars
        }

        /**
         * The key for each index is 62 xor a value that repeats every seven indices, so indices 0
         * and 7 both use 62 xor 49 = 15. Interning makes equal results share one instance.
         */
        private fun decodeChars(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val extra = when (index % 7) {
                    0 -> 49
                    1 -> 103
                    2 -> 109
                    3 -> 79
                    4 -> 23
                    5 -> 84
                    else -> 3
                }
                val key = seed xor extra
                chars[index] = (chars[index].code xor key).toChar()
            }
            return String(chars).intern()
        }
    }
}
