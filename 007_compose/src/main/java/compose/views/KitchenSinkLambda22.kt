/*
 * Draws a disabled jewel button whose label comes from a string table that is built once, when the
 * object first loads. Each packed chunk goes through unmask and then decode, and the results fill
 * the table in order.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Suppress("unused")
internal object KitchenSinkLambda22 {
    @Composable
    operator fun invoke(scope: RowScope) {
        jewel.Button(strings[0]!!, KitchenSinkLambda22Click, enabled = false)
    }

    // Masked strings, unpacked chunk by chunk when the object is loaded
    private val strings: Array<String?> = run {
        val result = arrayOfNulls<String>(2)
        var count = 0
        val packed = ""
        val packedLength = packed.length
        var chunkLength = 23
        var offset = -1
        while (true) {
            offset++
            result[count++] = decode(111, unmask(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= packedLength) {
                break
            }
            // The char that follows each chunk holds the next chunk's length, and the offset++ at
            // the top of the loop steps past it.
            chunkLength = packed[offset].code
        }
        result
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x15).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The key repeats every 7 indices and is XORed with seed, so decoding twice with the
            // same seed restores the input.
            val key = when (index % 7) {
                0 -> 64
                1 -> 4
                2 -> 90
                3 -> 112
                4 -> 6
                5 -> 85
                else -> 21
            }
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }

}
