/*
 * Decodes a two-slot label table on first use of the object and shows slot 0 as a secondary Jewel
 * Button wired to kitchenSinkClick21. The initializer walks the packed text chunk by chunk with a
 * seeded first length of 21. It hands each chunk to toCharsXored and then to decodeChars with key
 * 98.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

object KitchenSinkButton21 {
    // Packed strings: each chunk is prefixed by its length character
    private val labels: Array<String?> = run {
        val packed = ""
        val result = arrayOfNulls<String>(2)
        var index = 0
        var chunkLength = 0x15
        // The -1 start lets the offset++ at the loop top both reach 0 first and later skip each
        // length character.
        var offset = -1
        while (true) {
            offset++
            result[index++] = decodeChars(98, toCharsXored(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= packed.length) {
                break
            }
            // The character's code is the next length, so one chunk can span at most 65535
            // characters.
            chunkLength = packed[offset].code
        }
        result
    }

    @Composable
    operator fun invoke(scope: RowScope) {
        Button(
            text = labels[0]!!,
            onClick = kitchenSinkClick21,
            isSecondary = true,
        )
    }

    // A single-character chunk is XORed with a fixed key
    private fun toCharsXored(src: String): CharArray {
        val chars = src.toCharArray()
        if (chars.size >= 2) {
            // Chunks of two or more characters pass through unchanged. Only a lone character is
            // XORed with 0x50 before decodeChars.
            return chars
        }
        chars[0] = (chars[0].code xor 0x50).toChar()
        return chars
    }

    // Each character is XORed with the key and a position-dependent mask
    private fun decodeChars(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val c = chars[i]
            val mask = when (i % 7) {
                0 -> 0x3c
                1 -> 0x66
                2 -> 0x41
                3 -> 0x3b
                4 -> 0x4d
                5 -> 0x74
                else -> 0x50
            }
            // At i = 0 the combined XOR is 98 xor 0x3c = 0x5e. The same mask returns at i = 7.
            chars[i] = (c.code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
