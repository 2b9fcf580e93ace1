/*
 * Lays out a horizontally scrolling row of tabs that are already measured, then places the
 * indicator over them. invoke walks the tabs from left to right, starting after the padding,
 * placing each at y 0 and recording its position in dp. The indicator is subcomposed only after
 * that, because it needs those positions, and it is measured to the full layout size read from the
 * shared width and height refs. Finally the positions and the selected index go to
 * scrollableTabData.onLaidOut.
 */
package compose.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.layout.Placeable
import androidx.compose.ui.layout.SubcomposeMeasureScope
import androidx.compose.ui.unit.Constraints
import kotlin.jvm.internal.Ref

internal class TabSwitchScrollableTabRowPlacement(
    private val padding: Int,
    private val tabPlaceables: List<Placeable>,
    private val subcomposeLayout: SubcomposeMeasureScope,
    private val scrollableTabData: TabSwitchScrollableTabData,
    private val selectedTabIndex: Int,
    private val delimiter: Int,
    private val indicator: @Composable() (List<TabSwitchTabPosition>) -> Unit,
    private val dirty: Int,
    private val layoutWidth: Ref.IntRef,
    private val layoutHeight: Ref.IntRef
) : (Placeable.PlacementScope) -> Unit {

    override fun invoke(scope: Placeable.PlacementScope) {
        // The first tab starts after the leading padding; for example, padding 16, widths 100 and
        // 80, and delimiter 8 put the tabs at x 16 and 124.
        var left = padding
        val tabPositions = mutableListOf<TabSwitchTabPosition>()
        tabPlaceables.forEachIndexed { index, placeable ->
            with(scope) { placeable.placeRelative(left, 0) }
            tabPositions += with(subcomposeLayout) {
                TabSwitchTabPosition(
                    left.toDp(),
                    placeable.width.toDp()
                )
            }
            // Advances past this tab and one delimiter gap, so gaps fall only between tabs as
            // placed.
            left += placeable.width + delimiter
        }
        subcomposeLayout.subcompose(messages[1]) {
            TabSwitchScrollableTabRowIndicator(indicator, tabPositions, dirty)
        }.forEach {
            with(scope) {
                // The refs must hold the row size before placement runs; the indicator gets fixed
                // constraints covering the whole row.
                it.measure(Constraints.fixed(layoutWidth.element, layoutHeight.element))
                    .placeRelative(0, 0)
            }
        }
        // Runs after every tab is placed, so the full list of positions is passed.
        scrollableTabData.onLaidOut(subcomposeLayout, padding, tabPositions, selectedTabIndex)
    }

    companion object {

        private val messages: Array<String> = decodeMessages("", 12)

        // Splits the packed text into length-prefixed parts and decodes each one.
        private fun decodeMessages(packed: String, firstLength: Int): Array<String> {
            val result = arrayOfNulls<String>(2)
            var count = 0
            var partLength = firstLength
            var start = -1
            while (true) {
                start++
                result[count++] = decode(124, toChars(packed.substring(start, start + partLength)))
                start += partLength
                if (start >= packed.length) {
                    break
                }
                partLength = packed[start].code
            }
            @Suppress("UNCHECKED_CAST")
            return result as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x71).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 81
                    1 -> 44
                    2 -> 106
                    3 -> 84
                    4 -> 34
                    5 -> 17
                    else -> 113
                }
                // Each character is XORed with the key combined with a mask that repeats every
                // seven positions.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
