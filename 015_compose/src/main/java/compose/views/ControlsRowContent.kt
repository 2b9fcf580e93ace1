/*
 * Builds a fixed array of labels once, when the object is first used, by splitting two packed
 * segments into chunks and XOR-decoding each one, then shows three of them in a three-way theme
 * toggle. The chosen theme is kept in remembered Compose state that starts as Light. Each
 * selection the group reports replaces that state, and the group is then redrawn with the new
 * value.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.settings.Theme
import org.jetbrains.crystal.ToggleButtonGroup
import compose.jewel.ToggleButtonItem

object ControlsRowContent {
    private const val FIRST_SEGMENT = ""
    private const val SECOND_SEGMENT = ""

    private val labels = buildLabels()

    // Each segment is a run of chunks; every chunk after the first is prefixed by its length.
    private fun buildLabels(): Array<String> {
        // Both segments together must yield exactly six chunks: a seventh write throws an index
        // error, and any slot left empty makes requireNoNulls throw.
        val result = arrayOfNulls<String>(6)
        var count = 0
        for ((data, firstLength, key) in listOf(Triple(FIRST_SEGMENT, 33, 31), Triple(SECOND_SEGMENT, 5, 7))) {
            var pos = 0
            var length = firstLength
            while (true) {
                result[count++] = decode(key, data.substring(pos, pos + length))
                pos += length
                if (pos >= data.length) break
                // The code of this char is the length of the next chunk, so a code of 5 means the
                // following five chars form the next label.
                length = data[pos].code
                pos++
            }
        }
        return result.requireNoNulls()
    }

    private fun decode(key: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x45).toChar()
        }
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 30
                1 -> 103
                2 -> 64
                3 -> 110
                4 -> 50
                5 -> 67
                else -> 69
            }
            // Each char is XORed with the key combined with a mask that repeats every seven
            // positions, so chars 0 and 7 use the same mask.
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }

    @Composable
    operator fun invoke(scope: RowScope) {
        val themeState = remember { mutableStateOf(Theme.Light as Theme) }
        ToggleButtonGroup(
            themeState.value,
            listOf(
                ToggleButtonItem(Theme.Light, labels[4]),
                ToggleButtonItem(Theme.Auto, labels[1]),
                ToggleButtonItem(Theme.Dark, labels[5])
            ),
            { newTheme ->
                themeState.value = newTheme
            }
        )
    }
}
