/*
 * Draws the right tab item through TabSwitchContentPart, starting one part width to the right and
 * shifted left by the same rounded offset as the left item.
 */
package compose.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import kotlin.math.roundToInt

internal class TabSwitchContentRight(
    private val absoluteOffset: Float,
    private val singlePartWidth: Int,
    private val right: TabSwitchItem,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) = TabSwitchContentPart(
        modifier = Modifier.offset(
            remember<Density.() -> IntOffset>(absoluteOffset, singlePartWidth) {
                { IntOffset(-absoluteOffset.roundToInt() + singlePartWidth, 0) }
            },
        ),
        item = right,
    )
}
