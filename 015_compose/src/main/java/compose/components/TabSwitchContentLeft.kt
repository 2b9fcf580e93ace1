/*
 * Shows the left tab-switch part inside an animated-visibility scope, shifted horizontally by the
 * negated, rounded absolute offset.
 */
package compose.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun AnimatedVisibilityScope.TabSwitchContentLeft(
    absoluteOffset: Float,
    left: TabSwitchItem
) {
    TabSwitchContentPart(
        modifier = Modifier.offset(remember(absoluteOffset) { TabSwitchContentLeftOffset(absoluteOffset) }),
        item = left
    )
}
