/*
 * Shows a launch method's icon at two units inside a tooltip that displays the method name. A
 * state without an icon emits nothing at all, not even the tooltip.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.jetbrains.toolbox.viewmodel.projects.LaunchMethodViewState
import org.jetbrains.crystal.Image
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit

@Composable
internal fun LaunchMethodTooltip(launchMethod: LaunchMethodViewState) {
    // Show the icon only if defined
    launchMethod.icon?.let { icon ->
        TooltipArea(launchMethod.name) {
            // The method name also serves as the image's accessibility description.
            Image(
                icon,
                contentDescription = launchMethod.name,
                modifier = Modifier.size(2.unit),
            )
        }
    }
}
