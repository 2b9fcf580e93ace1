/*
 * Holds one stored composable lambda that shows the space.svg image inside a tooltip, using the
 * given description both as the tooltip text and as the image's content description.
 */
package com.jetbrains.toolbox.ui.components.projects

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import org.jetbrains.crystal.TooltipArea

internal object ComposableSingletons {
    internal object SpaceProjectKt {
        val spaceIconWithTooltip: @Composable (iconDescription: String) -> Unit = { iconDescription: String ->
            TooltipArea(iconDescription) {
                Image(painterResource("space.svg"), iconDescription)
            }
        }
    }
}
