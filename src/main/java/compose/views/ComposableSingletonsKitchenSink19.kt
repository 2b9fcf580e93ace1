/*
 * Supplies one composable lambda that shows a single Text. The string comes from one value decoded
 * with seed 72, with no chunking.
 */
package compose.views

import androidx.compose.material.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsKitchenSink19 {
    // The text is stored XOR-encoded and decoded once on load.
    private val text: String = decode(72, prepare(""))

    val invoke: @Composable () -> Unit = {
        Text(text)
    }

    private fun prepare(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            // Only a one-char value gets this XOR with 7 before decode.
            chars[0] = (chars[0].code xor 7).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val key = when (index % 7) {
                0 -> 109
                1 -> 31
                2 -> 70
                3 -> 65
                4 -> 35
                5 -> 24
                else -> 7
            }
            // The combined key changes with index % 7, so the pattern repeats every seven chars.
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
