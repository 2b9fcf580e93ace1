/*
 * Decodes five labels once, when the object is first used, from two packed segments, and shows two
 * of them as the sides of a tab switch: the left side has a back-arrow icon and the right side a
 * settings icon. The chosen side is kept in remembered Compose state that starts at LEFT. The
 * switch reads that state through position and writes each selection back through onTabSelected,
 * so a tap redraws it with the new side.
 */
package compose.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import compose.components.POSITIONS
import compose.components.TabSwitch
import org.jetbrains.crystal.TabSwitchItem
import org.jetbrains.crystal.geometry.unit

object PositionRowContent {
    private const val FIRST_SEGMENT = ""
    private const val SECOND_SEGMENT = ""

    private val labels = buildLabels()

    // Each segment is a run of chunks; every chunk after the first is prefixed by its length.
    private fun buildLabels(): Array<String> {
        val result = arrayOfNulls<String>(5)
        var count = 0
        // The first chunk of FIRST_SEGMENT is 11 chars long and the first chunk of SECOND_SEGMENT
        // is 37, and their chunks fill the slots in order.
        for ((data, firstLength, key) in listOf(Triple(FIRST_SEGMENT, 11, 74), Triple(SECOND_SEGMENT, 37, 29))) {
            var pos = 0
            var length = firstLength
            while (true) {
                result[count++] = decode(key, data.substring(pos, pos + length))
                pos += length
                // The loop stops once pos reaches the end of the segment, so the last chunk has no
                // length char after it.
                if (pos >= data.length) break
                length = data[pos].code
                pos++
            }
        }
        return result.requireNoNulls()
    }

    private fun decode(key: Int, text: String): String {
        val chars = text.toCharArray()
        // A one-character chunk gets an extra XOR on its only char before the per-position pass
        // below.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x54).toChar()
        }
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 44
                1 -> 49
                2 -> 74
                3 -> 101
                4 -> 26
                5 -> 14
                else -> 84
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        // Interning returns the pooled instance, so equal labels share one String object.
        return String(chars).intern()
    }

    @Composable
    operator fun invoke(scope: RowScope) {
        // remember keeps this state across recompositions; without it, each recomposition would
        // reset the switch to LEFT.
        val positionState = remember { mutableStateOf(POSITIONS.LEFT as POSITIONS) }
        TabSwitch(
            leftSide = TabSwitchItem(
                labels[1],
                isSelected = false,
                startIcon = { Icon(Icons.Default.ArrowBack, null, modifier = Modifier.width(13.dp)) }
            ),
            rightSide = TabSwitchItem(
                labels[2],
                tooltip = "",
                isSelected = false,
                startIcon = { Icon(Icons.Default.Settings, null, modifier = Modifier.width(16.dp)) }
            ),
            onTabSelected = { selected, _ ->
                positionState.value = selected
            },
            position = positionState.value,
            unit = 0.unit
        )
    }
}
