/*
 * Renders one installable tool as a row by handing slot lambdas to Tool: a fixed-width zebra strip
 * with freshness and license badges, the icon, a description that carries the install actions, and
 * an action icon driven by hover. Navigator, statistics, localization and remote environment id
 * are read from composition locals once per composition and captured by the callbacks. The
 * right-click handler and the description's menu share one boolean state. Both install callbacks
 * log a usage event before calling install, and differ only in the action value and the unmanaged
 * flag. A double-click opens the tool through openAvailableTool.
 */
@file:JvmName("ToolKt")

package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.ui.components.layout.AvailableToolItemPadding
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

/**
 * Row of a tool that can be installed: its right-click menu, its reveal tracking,
 * its description and its action icon.
 */
@Composable
fun AvailableTool(availableTool: AvailableToolViewState, isRemote: Boolean, parentToggling: Boolean,
                  licenseUIEnabled: Boolean,
                  modifier: Modifier = Modifier,
                  onRevealed: () -> Unit, install: (AvailableToolInstallation) -> Unit) {
    // Remembered across recompositions; the right-click handler only ever sets it true, and
    // AvailableToolDescription receives the same state object.
    val showAvailableToolContextMenu = remember { mutableStateOf(false) }
    val navigator = LocalNavigator.current
    val statistics = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val remDevId = LocalRemoteEnvironmentId.current
    // Remembered so that Tool's hover tracking and collectIsHoveredAsState observe the same
    // source; a fresh source on each recomposition would reset the hover flag read by ToolAction.
    val interactionSource = remember { MutableInteractionSource() }
    val isHoveredState = interactionSource.collectIsHoveredAsState()
    val viewportHeight = LocalViewportSize.current.height
    val density = LocalDensity.current.density
    val freshnessPeriod = availableTool.freshnessPeriod
    // Both license flags are false when the license UI is off, and also when licenseInfo is null,
    // because null compared with GENERAL or FALLBACK is false.
    val isLicensed = if (licenseUIEnabled) {
        availableTool.licenseInfo?.type == LicenseType.GENERAL
    } else false
    val isFallback = if (licenseUIEnabled) {
        availableTool.licenseInfo?.type == LicenseType.FALLBACK
    } else false
    // A null freshness period makes the tool neither new nor revealable, so no position callback
    // is attached.
    val isNew = freshnessPeriod?.isFresh() ?: false
    val canBeRevealed = freshnessPeriod?.canBeUpgradedTo(Freshness.Revealed) ?: false
    Tool(
        zebra = {
            VerticalZebra(1.unit, Modifier.width(220.dp)) {
                // Receives the flags computed above rather than the raw license info, so turning
                // off the license UI hides both license badges here.
                ZebraContent(availableTool, i18n, isNew, isLicensed, isFallback)
            }
        },
        accessibleContent = availableTool.accessibleContent.localize(i18n),
        modifier = modifier
            .onRightClick {
                showAvailableToolContextMenu.value = true
            }
            .let {
                // A new tool reports its position so it can be marked as revealed
                if (parentToggling.not() && isNew && canBeRevealed) {
                    // Keyed on density, viewport height and the callback, so the position lambda
                    // is rebuilt only when one of them changes and stays the same instance
                    // otherwise.
                    val onRevealedState = remember(density, viewportHeight, onRevealed) {
                        { coordinates: LayoutCoordinates ->
                            revealOnPosition(density, viewportHeight, onRevealed, coordinates)
                        }
                    }
                    it.onGloballyPositioned(onRevealedState)
                } else {
                    // While the parent is toggling, or when the tool is not new or cannot move to
                    // Revealed, the caller's modifier passes through with only the right-click
                    // handler.
                    it
                }
            },
        padding = AvailableToolItemPadding,
        interactionSource = interactionSource,
        toolIcon = { size ->
            ToolIcon(availableTool.icon, size = size)
        },
        doubleClick = {
            openAvailableTool(statistics, navigator, remDevId, availableTool)
        },
        description = {
            val descriptionModifier = if (availableTool.description.isEmpty()) Modifier
            else Modifier.padding(top = 0.75.unit)
            AvailableToolDescription(
                availableTool,
                isRemote,
                showAvailableToolContextMenu,
                descriptionModifier,
                onInstall = {
                    val logger = statistics.logger
                    logger.logVararg(Fus.Counters.UI.availableTools) {
                        // Records a mouse-driven install from the tools tab with the tool id and
                        // latest build; the event is sent before install runs.
                        setAction(FusEnums.UIAction.INSTALL)
                        setGenerator(FusEnums.UIGenerator.MOUSE)
                        setTool(availableTool.toolId)
                        setSource(FusEnums.UISource.TOOL_TAB)
                        setBuild(availableTool.latestBuildNumber)
                    }
                    install(AvailableToolInstallation(false))
                },
                onInstallUnmanaged = {
                    val logger = statistics.logger
                    logger.logVararg(Fus.Counters.UI.availableTools) {
                        // Same event fields as the managed install except the action; install then
                        // receives true to request an unmanaged instance.
                        setAction(FusEnums.UIAction.INSTALL_AN_UNMANAGED_INSTANCE)
                        setGenerator(FusEnums.UIGenerator.MOUSE)
                        setTool(availableTool.toolId)
                        setSource(FusEnums.UISource.TOOL_TAB)
                        setBuild(availableTool.latestBuildNumber)
                    }
                    install(AvailableToolInstallation(true))
                }
            )
        },
        extendedToolContent = {
            ToolAction(isHoveredState.value)
        },
    )
}
