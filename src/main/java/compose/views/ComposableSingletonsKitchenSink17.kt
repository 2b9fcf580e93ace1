/*
 * Supplies one composable lambda that draws the settings icon at size 2.unit. Its content
 * description is a single string decoded with seed 16 when the object loads, with no chunk
 * splitting.
 */
package compose.views

import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.crystal.geometry.unit
import jewel.icons.Icon
import jewel.icons.icon.Settings as settings

internal object ComposableSingletonsKitchenSink17 {
    // The description is stored XOR-encoded and decoded once on load.
    private val description: String = decode(16, prepare(""))

    val invoke: @Composable () -> Unit = {
        Icon(
            imageVector = Icon.settings,
            contentDescription = description,
            modifier = Modifier.size(2.unit),
        )
    }

    private fun prepare(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            // Only a one-char value gets this XOR with 0x76 before decode.
            chars[0] = (chars[0].code xor 0x76).toChar()
        }
        return chars
    }

    private fun decode(seed: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The key depends on index % 7, so index 7 reuses the index 0 key.
            val key = when (index % 7) {
                0 -> 124
                1 -> 121
                2 -> 1
                3 -> 81
                4 -> 83
                5 -> 31
                else -> 118
            }
            chars[index] = (chars[index].code xor (seed xor key)).toChar()
        }
        // intern makes equal strings share the pooled instance.
        return String(chars).intern()
    }
}
