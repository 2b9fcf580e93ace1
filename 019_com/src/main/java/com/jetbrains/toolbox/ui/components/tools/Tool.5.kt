/*
 * Composables that render a tool's description and its icon. ProjectToolDescription and
 * ToolDescription only forward to ToolDescriptionLayout with different fixed flags and cancel
 * callbacks. ToolIcon picks a status badge from the tool state and replaces it with a progress
 * badge once a pending status has outlasted PendingStatusDisplayTimeout.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.coroutines.delay
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.WithBadge

@Composable
fun ProjectToolDescription(
    state: InstalledToolViewState.ToolDescriptionViewState,
    displayConfigurationByEnterpriseStatus: Boolean,
    modifier: Modifier = Modifier
) {
    // Passes false for all three fixed flags and a null cancel callback, so there is no cancel
    // action here.
    ToolDescriptionLayout(
        state,
        false,
        false,
        displayConfigurationByEnterpriseStatus,
        false,
        modifier,
        null
    )
}

@Composable
private fun ToolIcon(
    toolState: InstalledToolViewState,
    size: Dp,
    displayConfigurationByEnterpriseStatus: Boolean
) {
    // Kept across recompositions and written only by the LaunchedEffect below.
    var displayDelayedProgress by remember { mutableStateOf(false) }

    // Branch order decides ties: with the enterprise flag set and mode NoContent, a RUNNING or
    // ERROR tool still shows Progress.
    val badge = when {
        displayConfigurationByEnterpriseStatus && toolState.description.mode == InstalledToolViewState.ToolDescriptionViewState.ContentMode.NoContent -> Badge.Progress
        toolState.toolStatus == ToolStatus.RUNNING -> Badge.Active
        toolState.toolStatus == ToolStatus.ERROR -> Badge.Error
        else -> Badge.None
    }

    // Once the delayed flag is true, it overrides any computed badge, including Error.
    WithBadge(if (displayDelayedProgress) Badge.Progress else badge) {
        ToolIcon(toolState.icon, size = size, isEnabled = toolState.isEnabled)
    }

    // Keyed on mode, so a mode change cancels any running delay. If the mode leaves PendingStatus
    // before the timeout, the flag is never set.
    LaunchedEffect(toolState.description.mode) {
        // Show the progress badge only once the pending status has lasted past the timeout; clear it otherwise.
        if (toolState.description.mode is InstalledToolViewState.ToolDescriptionViewState.ContentMode.PendingStatus) {
            delay(PendingStatusDisplayTimeout)
            displayDelayedProgress = true
        } else {
            displayDelayedProgress = false
        }
    }
}

@Composable
private fun ToolDescription(
    state: InstalledToolViewState.ToolDescriptionViewState,
    opening: Boolean,
    displayConfigurationByEnterpriseStatus: Boolean,
    modifier: Modifier = Modifier,
    onCancelProgressRequest: () -> Unit
) {
    // Unlike ProjectToolDescription, passes true for both fixed flags and forwards opening and the
    // cancel callback.
    ToolDescriptionLayout(state, true, opening, displayConfigurationByEnterpriseStatus, true, modifier, onCancelProgressRequest)
}
