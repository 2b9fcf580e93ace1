/*
 * Offsets the right part by the negated, rounded absolute offset plus one part width; for example,
 * 12.6 and 100 give x = 87, y = 0.
 */
package compose.components

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class TabSwitchContentRightOffset(
    private val absoluteOffset: Float,
    private val singlePartWidth: Int
) : (Density) -> IntOffset {

    override fun invoke(density: Density): IntOffset {
        return IntOffset(x = absoluteOffset.roundToInt() * -1 + singlePartWidth, y = 0)
    }
}
