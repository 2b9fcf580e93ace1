/*
 * Renders one available tool entry by filling the slots of `Tool` with data from an
 * `AvailableToolViewState`: a title row with badges, an icon, the description, an install button
 * inside a tooltip, and a menu. The remembered `contextExpandedState` is shared by the
 * secondary-click handler, which sets it, and `AvailableToolMenu`, which receives it. A
 * layout-position hook that calls `revealWhenVisible` is attached only for fresh tools that can
 * still move to `Freshness.Revealed`.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.onClick
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayItemContentPadding
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea

// Draws one available tool entry: its icon, title, description, install action and context menu.
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun AvailableTool(
    availableTool: AvailableToolViewState,
    parentToggling: Boolean,
    licenseUIEnabled: Boolean,
    modifier: Modifier = Modifier,
    onRevealed: () -> Unit,
    install: () -> Unit
) {
    // Remembered across recompositions, so a secondary click that sets this flag to true still
    // holds when `AvailableToolMenu` reads it.
    val contextExpandedState = remember { mutableStateOf(false) }
    val navigator = LocalNavigator.current
    val statistics = LocalStatisticsManager.current
    val i18n = LocalI18n.current
    val remDevId = LocalRemoteEnvironmentId.current
    val viewportHeight = LocalViewportSize.current.height
    val density = LocalDensity.current.density
    val freshnessPeriod = availableTool.freshnessPeriod
    // Unlike `licensed` below, this badge flag ignores `licenseUIEnabled`. A null `licenseInfo`
    // makes both flags false.
    val freeForNonCommercialUse = availableTool.licenseInfo?.type == LicenseType.NON_COMMERCIAL
    val licensed = licenseUIEnabled && availableTool.licenseInfo?.type == LicenseType.GENERAL

    // The `== true` comparison turns a null `freshnessPeriod` into false, so a tool with no
    // freshness data is neither new nor revealable.
    val isNew = freshnessPeriod?.isFresh() == true
    val canBeRevealed = freshnessPeriod?.canBeUpgradedTo(Freshness.Revealed) == true
    val contentPadding = DefaultGatewayItemContentPadding
    val localizedDescription = availableTool.accessibleContent.localize(i18n)
    // The secondary-click handler is always added first. The optional reveal hook is chained after
    // it, so both act on the same modifier passed in by the caller.
    val onRevealedModifier = modifier
        // A secondary click opens the context menu
        .onClick(
            matcher = PointerMatcher.mouse(PointerButton.Secondary),
            onClick = remember { { contextExpandedState.value = true } },
        )
        .let {
            // All three conditions must hold. For example, a new tool whose parent is toggling
            // gets no hook, and so `onRevealed` is not reached from here.
            if (!parentToggling && isNew && canBeRevealed) {
                // The callback is remembered with `density`, `viewportHeight` and `onRevealed` as
                // keys, so it is rebuilt only when one of them changes. Each layout positioning
                // passes the current coordinates to `revealWhenVisible`.
                it.onGloballyPositioned(
                    remember(density, viewportHeight, onRevealed) {
                        { coordinates: LayoutCoordinates ->
                            revealWhenVisible(density, viewportHeight, onRevealed, coordinates)
                        }
                    },
                )
            } else {
                // Without the reveal hook, the modifier keeps only the secondary-click handler.
                it
            }
        }

    // The title slot gives `ToolTitleFlowRow` two parts: the name via `AvailableToolTitle` and the
    // badges, which get the new and licence flags computed above.
    Tool(
        title = {
            ToolTitleFlowRow(
                title = {
                    AvailableToolTitle(it, availableTool, i18n)
                },
                badges = {
                    AvailableToolBadges(
                        modifier = it,
                        isNew = isNew,
                        freeForNonCommercialUse = freeForNonCommercialUse,
                        licensed = licensed,
                        availableTool = availableTool,
                    )
                },
            )
        },
        accessibleDescription = localizedDescription,
        modifier = onRevealedModifier,
        innerContentPadding = contentPadding,
        icon = { size ->
            Box(
                modifier = Modifier,
                contentAlignment = Alignment.TopStart,
            ) {
                // `Tool` supplies the icon size, and the `Box` anchors the icon to the top-start
                // corner.
                ToolIcon(availableTool.icon, size = size)
            }
        },
        onClick = remember(statistics, availableTool, navigator, remDevId) {
            {
                // The wrapping lambda is remembered with these four values as keys, so a click
                // always uses the current statistics, navigator, environment id and tool.
                openToolFromMenu(statistics, navigator, remDevId, availableTool)
            }
        },
        textSection = {
            SecondaryText(availableTool.description)
        },
        buttons = {
            TooltipArea(
                i18n.tr(
                    "Install {{toolName}} {{version}} ({{build}})",
                    "toolName" to availableTool.name,
                    "version" to availableTool.stableVersionName,
                    "build" to availableTool.latestBuildNumber,
                ),
            ) {
                // The caller's `install` callback goes to the button unchanged, along with
                // `statistics`. The tooltip above names the tool, its stable version and its
                // latest build.
                AvailableToolInstallButton(
                    i18n = i18n,
                    availableTool = availableTool,
                    statistics = statistics,
                    install = install,
                )
            }
            AvailableToolMenu(availableTool, contextExpandedState)
        },
    )
}
