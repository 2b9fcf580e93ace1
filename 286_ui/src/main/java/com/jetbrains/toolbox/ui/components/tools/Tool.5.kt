package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import com.jetbrains.toolbox.ui.components.layout.AvailableToolItemPadding
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import org.jetbrains.crystal.decorations.onSecondaryClick

@Composable
fun AvailableTool(
    availableTool: AvailableToolViewState,
    isRemote: Boolean,
    parentToggling: Boolean,
    licenseUIEnabled: Boolean,
    modifier: Modifier = Modifier,
    onRevealed: () -> Unit,
    install: (AvailableToolInstallation) -> Unit
) {
    // Licensed and fallback are mutually exclusive, and both are false when the license UI is off
    // or the tool has no license info.
    val licensed = licenseUIEnabled && availableTool.licenseInfo?.type == LicenseType.GENERAL
    val fallback = licenseUIEnabled && availableTool.licenseInfo?.type == LicenseType.FALLBACK
    // The context menu starts closed and opens on a secondary click.
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    val navigator = LocalNavigator.current
    val statistics = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val remDevId = LocalRemoteEnvironmentId.current
    val windowId = LocalWindowId.current.name

    // Hover state is read from the same source passed to Tool, so primary actions follow the row's
    // hover.
    val interactionSource = remember { MutableInteractionSource() }
    val isHovered = interactionSource.collectIsHoveredAsState()

    val viewportHeight = LocalViewportSize.current.height
    val density = LocalDensity.current.density

    // A tool with no freshness period counts as neither new nor revealable.
    val isNew = availableTool.freshnessPeriod?.isFresh() ?: false
    val canBeRevealed = availableTool.freshnessPeriod?.canBeUpgradedTo(Freshness.Revealed) ?: false

    val itemContentPadding = AvailableToolItemPadding

    Tool(
        content = { availableToolLambda3(availableTool, i18n, isNew, licensed, fallback) },
        text = availableTool.accessibleContent.localize(i18n),
        modifier = modifier
            .onSecondaryClick { contextMenuExpandedState.value = true }
            .run {
                // Position is tracked only for new tools that can still be revealed
                if (parentToggling.not() && isNew && canBeRevealed) {
                    // Remembered per density, viewport height and callback, so recomposition keeps
                    // the same positioning callback unless one of these changes.
                    onGloballyPositioned(remember(density, viewportHeight, onRevealed) {
                        { coordinates -> availableToolLambda5_0_0(density, viewportHeight, onRevealed, coordinates) }
                    })
                } else this
            },
        contentPadding = itemContentPadding,
        interactionSource = interactionSource,
        actions = {
            availableToolLambda6(availableTool, it)
        },
        onClick = remember(statistics, availableTool, windowId, navigator, remDevId) {
            {
                // Rebuilt only when one of the captured keys changes.
                availableToolLambda7_0(statistics, navigator, remDevId, availableTool, windowId)
            }
        },
        menuContent = { availableToolLambda8(availableTool, isRemote, contextMenuExpandedState, statistics, windowId, install, this) },
        primaryActions = {
            availableToolLambda9(isHovered, this)
        }
    )
}
