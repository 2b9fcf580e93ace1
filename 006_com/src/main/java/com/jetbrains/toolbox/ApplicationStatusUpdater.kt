/*
 * Reports one LocalItem as failed: updateStatus converts it with toInstalledItem at call time and
 * passes the result to the listener's onItemFailed. The listener is supplied on each call, while
 * the item is fixed at construction. A private companion decodes a two-entry string table from
 * length-prefixed, XOR-masked chunks using key 44. updateStatus does not touch that table.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.LocalItem

internal class ApplicationStatusUpdater(private val localItem: LocalItem) {
    suspend fun updateStatus(hook: ApplicationUpdateListener) {
        hook.onItemFailed(localItem.toInstalledItem())
    }

    private companion object {
        // Encoded chunks; each chunk after the first is prefixed by its length
        private val decodedStrings: Array<String> = run {
            val strings = Array(2) { "" }
            var index = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = '\n'.code
            var position = -1
            while (true) {
                position++
                strings[index++] = decodeChars(44, toXorCharArray(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position >= length) {
                    break
                }
                chunkLength = encoded[position].code
            }
            strings
        }

        /**
         * Decodes a string by XOR-ing each char with the key and a position-dependent mask.
         */
        private fun decodeChars(key: Int, parent: CharArray): String {
            var length = parent.size
            var i = 0
            while (i < length) {
                // Worked value: at i = 0 each char is XORed with 44 xor 0b000011100 = 48, so a
                // char with code 48 becomes code 0.
                val optKey = when (i % 7) {
                    0 -> 0b000011100
                    1 -> 0b001110100
                    2 -> 0b000010100
                    3 -> 0b001100010
                    4 -> 0b001001000
                    5 -> 0b001111111
                    else -> 0b000111100
                }
                parent[i] = (parent[i].code xor (key xor optKey)).toChar()
                i++
            }
            return java.lang.String(parent).intern()
        }

        // Single-char chunks get an extra XOR mask
        private fun toXorCharArray(value: String): CharArray {
            val xorValue = value.toCharArray()
            // For a lone char this mask (60) and the i = 0 value (48) combine to a single XOR with
            // 12.
            if (xorValue.size < 2) {
                val hash = 0b000111100 xor xorValue[0].code
                xorValue[0] = hash.toChar()
            }
            return xorValue
        }
    }
}
