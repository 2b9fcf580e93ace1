/*
 * Supplies one composable lambda that shows a single Text. The string comes from one value decoded
 * with seed 8, with no chunking.
 */
package compose.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsKitchenSink18 {
    // The text is stored XOR-encoded and decoded once on load.
    private val text: String = decode(8, prepare(""))

    val invoke: @Composable () -> Unit = {
        Text(text)
    }

    private fun prepare(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            // Only a one-char value is XORed with 0x7d first; longer values go straight to decode.
            chars[0] = (chars[0].code xor 0x7d).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val key = when (index % 7) {
                0 -> 56
                1 -> 82
                2 -> 45
                3 -> 94
                4 -> 38
                5 -> 59
                else -> 125
            }
            // Each char is XORed with seed 8 combined with its position key.
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
