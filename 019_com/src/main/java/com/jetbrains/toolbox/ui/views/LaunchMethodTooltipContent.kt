package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.viewmodel.projects.LaunchMethodViewState
import org.jetbrains.crystal.TooltipArea

/**
 * Shows the launch method icon, if there is one, with the launch method name as its tooltip.
 */
internal class LaunchMethodTooltipContent(private val launchMethod: LaunchMethodViewState) {
    @Composable
    operator fun invoke() {
        // Without an icon nothing is emitted, not even the tooltip, so the name never appears
        // alone.
        launchMethod.icon?.also {
            TooltipArea(launchMethod.name) {
                LaunchMethodIconImage(it, launchMethod)()
            }
        }
    }
}
