/*
 * Shows the update-failure notice for an installed tool, building its message from the build time
 * given on each call.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import kotlinx.datetime.Instant

import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState.UpdateItem.FailureReasonTooltip

private class InstalledToolFailedNotice(
    private val tooltip: FailureReasonTooltip
) : @Composable (Instant) -> Unit {
    @Composable
    override fun invoke(buildTime: Instant) {
        // Precondition: the tooltip must be FailureReasonTooltip.Dynamic, or the cast throws
        // ClassCastException.
        ToolUpdateFailedNotice(
            (tooltip as FailureReasonTooltip.Dynamic).getMessage(buildTime)
        )
    }
}
