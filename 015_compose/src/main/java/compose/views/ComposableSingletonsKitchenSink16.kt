/*
 * Supplies one composable row lambda showing a read-only Input whose value, placeholder and error
 * come from a three-entry table. The table is decoded chunk by chunk with seed 108 when the object
 * loads.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Input

internal object ComposableSingletonsKitchenSink16 {
    // Strings are stored XOR-encoded in length-prefixed chunks and decoded once on load.
    @Suppress("UNCHECKED_CAST")
    private val texts: Array<String> = run {
        val encoded = ""
        val decoded = arrayOfNulls<String>(3)
        var count = 0
        var chunkLength = '\u000e'.code
        var position = -1
        while (true) {
            position++
            decoded[count++] = decode(108, prepare(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= encoded.length) {
                break
            }
            // After the first chunk, a char whose code gives the next chunk's length precedes each
            // chunk; only the first length is fixed at 14.
            chunkLength = encoded[position].code
        }
        decoded as Array<String>
    }

    val invoke: @Composable RowScope.() -> Unit = {
        Input(value = texts[1], onValueChange = {}, readOnly = true, placeholder = texts[0], error = texts[0])
    }

    private fun prepare(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            // A one-char chunk gets this extra XOR with 0x2f before decode; longer chunks are left
            // as they are.
            chars[0] = (chars[0].code xor 0x2f).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val key = when (index % 7) {
                0 -> 94
                1 -> 87
                2 -> 108
                3 -> 53
                4 -> 23
                5 -> 4
                else -> 47
            }
            // Each char is XORed with the seed combined with a key picked by its offset, so the
            // result depends on both.
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        // intern returns the pooled instance, so equal strings share one object.
        return String(chars).intern()
    }
}
