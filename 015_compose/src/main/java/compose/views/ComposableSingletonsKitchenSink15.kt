/*
 * Supplies one composable row lambda that draws a disabled Input with a no-op change handler, so
 * its text never changes. The lambda reads from a table that run fills once on object load,
 * passing each chunk through prepare and then decode.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Input

internal object ComposableSingletonsKitchenSink15 {
    // Strings are stored XOR-encoded in length-prefixed chunks and decoded once on load.
    @Suppress("UNCHECKED_CAST")
    private val texts: Array<String> = run {
        val encoded = ""
        // The slot count sets how many chunks are stored, and the cast below relies on every slot
        // being filled.
        val decoded = arrayOfNulls<String>(3)
        var count = 0
        var chunkLength = '\u000e'.code
        var position = -1
        while (true) {
            // Steps past the length char, so from -1 the first 14-char chunk spans indices 0 to 13
            // and index 14 holds the next length.
            position++
            decoded[count++] = decode(79, prepare(encoded.substring(position, position + chunkLength)))
            position += chunkLength
            if (position >= encoded.length) {
                break
            }
            chunkLength = encoded[position].code
        }
        decoded as Array<String>
    }

    val invoke: @Composable RowScope.() -> Unit = {
        Input(
            value = texts[0],
            onValueChange = {},
            enabled = false,
            placeholder = texts[2],
            error = texts[2],
        )
    }

    private fun prepare(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            // Only one-char chunks get this extra XOR; longer chunks pass through unchanged.
            chars[0] = (chars[0].code xor 0x55).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // Keys repeat every 7 chars, so index 8 reuses the index 1 key.
            val key = when (index % 7) {
                0 -> 85
                1 -> 58
                2 -> 97
                3 -> 100
                4 -> 113
                5 -> 98
                else -> 85
            }
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        return String(chars).intern()
    }
}
