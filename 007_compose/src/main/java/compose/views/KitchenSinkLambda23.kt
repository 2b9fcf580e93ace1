/*
 * Draws a compact jewel button whose label is slot 0 of a string table filled once when the object
 * loads. The loop slices the packed text into length-prefixed chunks and runs each through unmask
 * and then decode before storing it.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Suppress("unused")
internal object KitchenSinkLambda23 {
    @Composable
    operator fun invoke(scope: RowScope) {
        jewel.Button(strings[0]!!, KitchenSinkLambda23Click, compact = true)
    }

    // Masked strings, unpacked chunk by chunk when the object is loaded
    private val strings: Array<String?> = run {
        val result = arrayOfNulls<String>(2)
        var count = 0
        val packed = ""
        val packedLength = packed.length
        var chunkLength = 21
        var offset = -1
        while (true) {
            // Because offset starts at -1, this increment lands on 0 for the first chunk and skips
            // the length char for each later one.
            offset++
            result[count++] = decode(21, unmask(packed.substring(offset, offset + chunkLength)))
            offset += chunkLength
            if (offset >= packedLength) {
                break
            }
            chunkLength = packed[offset].code
        }
        result
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        // Only a chunk shorter than two chars is changed here, and longer chunks pass through
        // untouched.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x52).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val key = when (index % 7) {
                0 -> 83
                1 -> 1
                2 -> 55
                3 -> 80
                4 -> 104
                5 -> 68
                else -> 82
            }
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }

}
