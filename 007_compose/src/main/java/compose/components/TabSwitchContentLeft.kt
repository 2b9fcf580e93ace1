/*
 * Draws the left tab item through TabSwitchContentPart, shifted left by the rounded offset, so it
 * moves further left as the offset grows.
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

internal class TabSwitchContentLeft(
    private val absoluteOffset: Float,
    private val left: TabSwitchItem,
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) = TabSwitchContentPart(
        modifier = Modifier.offset(
            remember<Density.() -> IntOffset>(absoluteOffset) {
                { IntOffset(-absoluteOffset.roundToInt(), 0) }
            },
        ),
        item = left,
    )
}
