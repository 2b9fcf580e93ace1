/*
 * Supplies one composable row lambda that draws a default, focusable Button labelled from a
 * two-entry table. The table is decoded once on object load by splitting the data into chunks and
 * running each through prepare and decode with seed 93.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import jewel.Button

internal object ComposableSingletonsKitchenSink2 {
    // Strings are stored XOR-encoded in length-prefixed chunks and decoded once on load.
    @Suppress("UNCHECKED_CAST")
    private val texts: Array<String> = run {
        val encoded = ""
        val decoded = arrayOfNulls<String>(2)
        var count = 0
        // The first chunk is 11 chars long; each later length is read from the char just before
        // its chunk.
        var chunkLength = '\u000b'.code
        var position = -1
        while (true) {
            position++
            decoded[count++] = decode(93, prepare(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= encoded.length) {
                break
            }
            chunkLength = encoded[position].code
        }
        decoded as Array<String>
    }

    /**
     * onClick does nothing, so pressing the button has no effect.
     */
    val invoke: @Composable RowScope.() -> Unit = {
        Button(text = texts[1], onClick = {}, isDefault = true, focusable = true)
    }

    private fun prepare(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            // Only a one-char chunk is XORed with 0x24 here; longer chunks skip this step.
            chars[0] = (chars[0].code xor 0x24).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The key cycles every 7 positions, with the else branch covering offset 6.
            val key = when (index % 7) {
                0 -> 95
                1 -> 100
                2 -> 90
                3 -> 125
                4 -> 126
                5 -> 15
                else -> 36
            }
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
