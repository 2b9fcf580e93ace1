/*
 * Builds a two-slot label table once, when the object is first used, and renders slot 0 as a Jewel
 * Button that is not marked default. Each packed chunk runs through toCharsXored, then decodeChars
 * with key 115, and fills the next slot in order.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

object KitchenSinkButton20 {
    // Packed strings: each chunk is prefixed by its length character
    private val labels: Array<String?> = run {
        val packed = ""
        val result = arrayOfNulls<String>(2)
        var index = 0
        var chunkLength = 0x17
        // Starting at -1 makes the first offset++ land on 0. The first chunk's length, 23, is
        // seeded above instead of read from the text.
        var offset = -1
        while (true) {
            offset++
            result[index++] = decodeChars(115, toCharsXored(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            // Stops once the step past a chunk reaches or passes the end, so no length character
            // is read past the last chunk.
            if (offset >= packed.length) {
                break
            }
            chunkLength = packed[offset].code
        }
        result
    }

    @Composable
    operator fun invoke(scope: RowScope) {
        // The !! throws if slot 0 was never filled.
        Button(
            text = labels[0]!!,
            onClick = kitchenSinkClick20,
            isDefault = false,
        )
    }

    // A single-character chunk is XORed with a fixed key
    private fun toCharsXored(src: String): CharArray {
        val chars = src.toCharArray()
        if (chars.size >= 2) {
            return chars
        }
        chars[0] = (chars[0].code xor 0x77).toChar()
        return chars
    }

    // Each character is XORed with the key and a position-dependent mask
    private fun decodeChars(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val c = chars[i]
            val mask = when (i % 7) {
                0 -> 0x10
                1 -> 0x69
                2 -> 0x2e
                3 -> 0x64
                4 -> 0x68
                5 -> 0x70
                else -> 0x77
            }
            // Key and mask combine first: at i = 0, 115 xor 0x10 gives 0x63. At i = 7 the mask
            // cycles back to 0x10.
            chars[i] = (c.code xor (key xor mask)).toChar()
        }
        // Interning makes equal labels share one pooled String.
        return String(chars).intern()
    }
}
