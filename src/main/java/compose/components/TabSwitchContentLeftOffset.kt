/*
 * Moves the left part by the negated, rounded absolute offset on x, with y fixed at 0; for
 * example, 12.6 gives x = -13.
 */
package compose.components

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class TabSwitchContentLeftOffset(private val absoluteOffset: Float) : (Density) -> IntOffset {

    override fun invoke(density: Density): IntOffset {
        return IntOffset(x = absoluteOffset.roundToInt() * -1, y = 0)
    }
}
