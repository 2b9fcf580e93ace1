/*
 * Renders tool-related UI pieces: an optional row of badges, a description wrapper for project
 * tools, and a tool icon with a status badge laid over it. ToolIcon picks its badge from the
 * enterprise-configuration flag, gateway integration and tool status. A launched effect switches
 * in a progress badge once a pending status has lasted past a timeout.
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
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.StandardBadges
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.PyCharmRenaming
import kotlinx.coroutines.delay
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.WithBadge
import org.jetbrains.crystal.layout.HorizontalZebra

/**
 * Emits nothing when every flag is false. Otherwise the badges appear in a fixed order: new, free,
 * licensed, renamed.
 */
@Composable
internal fun ToolBadgesRow(
    modifier: Modifier = Modifier,
    isNew: Boolean = false,
    isFree: Boolean = false,
    isLicensed: Boolean = false,
    isRenamed : Boolean = false,
    toolIsInstalled : Boolean,
    fusContext: (FusFieldDescriptions.UIToolAction) -> Unit,
) {
    val localization = LocalI18n.current
    val displayBadges = isNew || isFree || isLicensed || isRenamed
    if (displayBadges) {
        HorizontalZebra(gap = 1.unit, modifier = modifier) {
            if (isNew) {
                StandardBadges.New()
            }
            if (isFree) {
                // Only the free badge receives the fusContext callback.
                StandardBadges.Free(fusContext)
            }
            if (isLicensed) {
                StandardBadges.Licensed()
            }
            if (isRenamed) {
                // The tooltip text varies with whether the tool is already installed.
                StandardBadges.UnifiedProduct(tooltip = PyCharmRenaming.getBadgeTooltipText(localization, toolIsInstalled))
            }
        }
    }
}

@Composable
fun ProjectToolDescription(
    state: InstalledToolViewState.ToolDescriptionViewState,
    displayConfigurationByEnterpriseStatus: Boolean,
    modifier: Modifier = Modifier
) {

    // Only the state, the enterprise flag and the modifier come from the caller; the other
    // arguments are fixed false or null values.
    ToolDescriptionLayout(
        state,
        false,
        false,
        displayConfigurationByEnterpriseStatus,
        false,
        modifier,
        null,
    )
}

@Composable
private fun ToolIcon(
    toolState: InstalledToolViewState,
    size: Dp,
    displayConfigurationByEnterpriseStatus: Boolean,
) {
    val isRemGeGateway = LocalGatewayIntegration.current
    val canWorkOnRemote = isRemGeGateway
    // Kept across recompositions by remember and written only by the effect below.
    var displayDelayedProgress by remember { mutableStateOf(false) }
    // Branch order matters: the enterprise NoContent case yields Progress even without gateway
    // integration. Past that case, running and error badges appear only when
    // LocalGatewayIntegration is true.
    val currentBadge = when {
        displayConfigurationByEnterpriseStatus && toolState.description.mode == InstalledToolViewState.ToolDescriptionViewState.ContentMode.NoContent -> Badge.Progress

        !canWorkOnRemote -> Badge.None
        toolState.toolStatus == ToolStatus.RUNNING -> Badge.Active
        toolState.toolStatus == ToolStatus.ERROR -> Badge.Error

        else -> Badge.None
    }
    // When the delayed flag is set, it overrides whatever currentBadge computed.
    WithBadge(badge = if (displayDelayedProgress) Badge.Progress else currentBadge) {
        ToolIcon(
            icon = toolState.icon,
            size = size,
            iconShouldBeEnabled = toolState.isEnabled
        )
    }
    // Show the progress badge only once a pending status has lasted longer than the timeout
    LaunchedEffect(toolState.description.mode) {
        // Keyed on the mode, so a mode change cancels a running delay. Leaving PendingStatus
        // before the timeout resets the flag, and progress never shows.
        if (toolState.description.mode is InstalledToolViewState.ToolDescriptionViewState.ContentMode.PendingStatus) {
            delay(getPendingStatusDisplayTimeout())
            displayDelayedProgress = true
        } else {
            displayDelayedProgress = false
        }
    }

}
