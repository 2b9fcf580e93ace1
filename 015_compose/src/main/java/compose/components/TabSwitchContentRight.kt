/*
 * Shows the right tab-switch part one part width to the right of where the left part sits for the
 * same offset.
 */
package compose.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.offset
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

@Composable
internal fun AnimatedVisibilityScope.TabSwitchContentRight(
    absoluteOffset: Float,
    singlePartWidth: Int,
    right: TabSwitchItem
) {
    TabSwitchContentPart(
        modifier = Modifier.offset(remember(absoluteOffset, singlePartWidth) { TabSwitchContentRightOffset(
            absoluteOffset,
            singlePartWidth
        ) }),
        item = right
    )
}
