/*
 * Two private composables for tool rows. The first builds the context menu for an available tool.
 * Its two entries open that tool's screen for the current remote environment, on either the
 * Overview or the Versions tab. The navigator, translations and environment id come from
 * composition locals, and the caller owns the menu's open flag through the passed MutableState.
 * The second composable draws a warning or error notice as a tinted icon beside secondary text.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalRemoteEnvironmentId
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import icons.Gateway
import com.jetbrains.toolbox.platform.images.assets.vector.error
import com.jetbrains.toolbox.platform.images.assets.vector.warning
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.navigation.LocalNavigator
import com.jetbrains.toolbox.ui.views.tools.available.ToolOverviewTabs
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette

@Composable
private fun AvailableToolMenu(
    availableTool: AvailableToolViewState,
    contextExpandedState: MutableState<Boolean>
) {
    val navigator = LocalNavigator.current
    val i18n = LocalI18n.current
    val remDevId = LocalRemoteEnvironmentId.current

    // The remembered lambda is keyed on environment id, tool and navigator, so the same instance
    // is reused across recompositions and rebuilt only when one of them changes, which keeps the
    // captured route current.
    val aboutAction = remember(remDevId, availableTool, navigator) {
        {
            val route = Screen.NewAvailableTool(
                remDevId,
                availableTool.toolId,
                availableTool.name,
                ToolOverviewTabs.Overview
            )
            navigator.navigate(route)
        }
    }

    // This is keyed the same way as aboutAction and differs only in opening the Versions tab.
    val availableVersionsAction = remember(remDevId, availableTool, navigator) {
        {
            val route = Screen.NewAvailableTool(
                remDevId,
                availableTool.toolId,
                availableTool.name,
                ToolOverviewTabs.Versions
            )
            navigator.navigate(route)
        }
    }

    // The list is rebuilt on every recomposition, and the tool's name is substituted into the
    // translated labels.
    val items = listOf(
        MenuItem(
            label = i18n.tr("About {{toolName}}", "toolName" to availableTool.name),
            onClick = aboutAction
        ),
        MenuItem(
            label = i18n.tr("Available versions"),
            onClick = availableVersionsAction
        ),
    )

    // The menu opens and closes through the caller's contextExpandedState. The icon lambda
    // forwards the tooltip that ItemMenu hands it, together with a label naming the tool.
    ItemMenu(
        i18n.tr("Tool actions"),
        items,
        modifier = Modifier.testTag("availableToolMenu"),
        state = contextExpandedState,
        icon = { tooltip -> MoreIcon(tooltip, i18n.tr("{{toolName}} menu", "toolName" to availableTool.name)) }
    )
}

@Composable
private fun ToolNotice(notice: InstalledToolViewState.Notice) {
    // This `when` has no else branch, so it must cover every level, and the color mapping below
    // must match it.
    val noticeIcon = when (notice.level) {
        InstalledToolViewState.Notice.Level.Warning -> Gateway.warning
        InstalledToolViewState.Notice.Level.Error -> Gateway.error
    }
    val color = when (notice.level) {
        InstalledToolViewState.Notice.Level.Warning -> CrystalPalette.Statuses.yellow.current
        InstalledToolViewState.Notice.Level.Error -> CrystalPalette.Statuses.red.current
    }
    TooltipArea(tooltip = notice.tooltip) {
        // Top alignment keeps the icon beside the first line when the message wraps.
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            Icon(
                resource = noticeIcon,
                size = 1.75.unit,
                tint = color
            )
            Spacer(Modifier.width(0.5.unit))
            SecondaryText(text = notice.message)
        }
    }
}
