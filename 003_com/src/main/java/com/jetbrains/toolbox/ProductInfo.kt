/*
 * Wraps an fR value for one product and exposes a title, a subtitle and an enabled flag, each read
 * by passing a decoded key to settings.a. The keys come from a four-entry table that the companion
 * unpacks from two blocks when the class loads.
 */
package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ProductInfo(private val settings: fR) {

    fun getTitle(): String {
        return asText(settings.a(strings[3]))
    }

    fun getSubtitle(): String {
        return asText(settings.a(strings[2]))
    }

    fun isEnabled(): Boolean {
        // Passes true to asBoolean as a fallback, unlike the text getters, which pass no fallback.
        return asBoolean(settings.a(strings[0]), true)
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Unpacks the string table from two packed blocks; each chunk is prefixed by its length.
        private fun decodeStrings(): Array<String> {
            val result = arrayOfNulls<String>(4)
            var count = 0
            var packed = ""
            var length = packed.length
            // The first block starts with a 19-char chunk decrypted with seed 102; once it runs
            // out, the second block starts with a 24-char chunk and seed 59.
            var chunkLength = 19
            var offset = -1
            var seed = 102
            var lastBlock = false
            while (true) {
                offset++
                result[count++] = decrypt(seed, toChars(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = packed[offset].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                packed = ""
                length = packed.length
                chunkLength = 24
                offset = -1
                seed = 59
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            // A chunk of one char gets an extra XOR with 0x50 before decrypt runs over it.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x50).toChar()
            }
            return chars
        }

        private fun decrypt(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // Masks repeat every 7 chars, so index 8 uses the same mask as index 1; each mask
                // is combined with the seed before the XOR.
                val mask = when (index % 7) {
                    0 -> 77
                    1 -> 45
                    2 -> 91
                    3 -> 22
                    4 -> 25
                    5 -> 79
                    else -> 80
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
