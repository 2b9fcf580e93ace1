package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.center
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.components.ToolIcon
import com.jetbrains.toolbox.ui.components.layout.ItemTitle
import com.jetbrains.toolbox.ui.components.layout.getTitleIconContent
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.TRAY_WIDGET_HEIGHT
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionViewState
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.layout.SpacedColumn
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.WithContentColor

private fun logSubscriptionAndOpen(
    statisticsManager: StatisticsManager,
    navigator: Navigator,
    subscription: SubscriptionViewState,
    windowId: String
) {
    // The event is always logged before navigating, and both happen on every call.
    statisticsManager.logger.logVararg(Fus.Counters.UI.availableSubscriptions) {
        subscriptionLogAction(subscription, windowId, this)
    }
    navigator.navigate(Screen.Subscription(subscription.id))
}

@Composable
private fun RowScope.subscriptionContentTool(isHovered: State<Boolean>) {
    ToolAction(isHovered = isHovered.value)
}

@Composable
private fun availableToolContent(
    availableTool: AvailableToolViewState,
    i18n: I18n,
    isNew: Boolean,
    licensed: Boolean,
    fallback: Boolean
) {
    SpacedColumn(spacing = 1.unit, modifier = Modifier.width(220.dp)) {
        ToolTitleFlowRow(
            title = {
                ItemTitle(
                    title = availableTool.name,
                    modifier = it,
                    subtitle = availableTool.vendor?.let { vendor -> i18n.tr("by {{vendor}}", "vendor" to vendor) },
                    showIcon = availableTool.isToolTitleIconVisible(),
                    icon = getTitleIconContent { iconDescription ->
                        val helpText =
                            availableTool.toolTitleIconTooltipText(i18n) + " [url]" + availableTool.helpUrl() + "|" + i18n.tr("Learn more") + "[/url]"
                        // The help text ends with a "[url]address|label[/url]" link pointing to
                        // availableTool.helpUrl().
                        ToolTitleContextHelp(text = helpText, iconDescription = iconDescription)
                    },
                )
            },
            badges = { badgesModifier ->
                val renamed = availableTool.isRenamed()
                ToolBadgesRow(
                    badgesModifier, isNew, licensed = licensed, fallback = fallback, renamed = renamed,
                    isPreview = false, isBeta = false,
                    onSource = remember<FusFieldDescriptions.UIToolAction.() -> Unit>(availableTool) {
                        {
                            // The builder is remembered per availableTool, so ToolBadgesRow gets
                            // the same lambda across recompositions until the tool changes.
                            source = FusEnums.UISource.TOOL_TAB
                            tool = availableTool.toolId
                        }
                    }
                )
            }
        )
        // An empty description adds no text at all.
        if (availableTool.description.isNotEmpty()) {
            WithContentColor(CrystalPalette.General.secondaryText, LocalTextStyle provides MaterialTheme.typography.body2) {
                SecondaryText(availableTool.description)
            }
        }
    }
}

@Composable
private fun availableToolIcon(availableTool: AvailableToolViewState, size: Dp) {
    ToolIcon(url = availableTool.icon, size = size)
}

// Calls onRevealed once the item's window position falls inside the visible band of the tray widget.
private fun onToolPositioned(
    density: Float,
    viewportHeight: Int,
    onRevealed: () -> Unit,
    coordinates: LayoutCoordinates
) {
    // Converts the item's vertical centre from pixels to dp and truncates it, e.g. a centre of
    // 61px at density 2.0 becomes 30.
    val itemCenter = (coordinates.size.center.y / density).toInt()
    // The band is shifted up by the item's centre so the test on its top edge behaves like a test
    // on its centre.
    val topVisibilityPoint = TRAY_WIDGET_HEIGHT - viewportHeight.dp - itemCenter.dp
    val bottomVisibilityPoint = TRAY_WIDGET_HEIGHT - itemCenter.dp
    val positionDp = (coordinates.positionInWindow().y / density).dp
    // The top bound is 1dp past topVisibilityPoint and the bottom bound is excluded. With
    // viewportHeight 400 and a centre of 30dp, the item qualifies when its top is above
    // TRAY_WIDGET_HEIGHT - 429dp and below TRAY_WIDGET_HEIGHT - 30dp.
    if (positionDp in (topVisibilityPoint + 1.dp)..<bottomVisibilityPoint) {
        // This runs on every positioning pass that lands inside the band, so it can fire more than
        // once for the same item.
        onRevealed()
    }
}

private fun openAvailableTool(
    statistics: StatisticsManager,
    navigator: Navigator,
    remDevId: DevEnvironmentId?,
    availableTool: AvailableToolViewState,
    windowId: String
) {
    statistics.logger.logVararg(Fus.Counters.UI.availableTools) {
        action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
        tool = availableTool.toolId
        // The "this." qualifier targets the builder's field; without it the name resolves to the
        // parameter.
        this.windowId = windowId
    }
    navigator.navigate(
        Screen.NewAvailableTool(
            remDevId = remDevId,
            toolId = availableTool.toolId,
            toolName = availableTool.name
        )
    )
}
