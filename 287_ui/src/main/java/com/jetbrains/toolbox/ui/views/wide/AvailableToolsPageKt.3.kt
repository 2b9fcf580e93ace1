/*
 * Renders a grid card for a tool that is available to install, with navigation to its details
 * screen, an optional reveal callback and install actions. AvailableToolCard reads translations,
 * enterprise settings, statistics and the window id from composition locals, then builds the
 * subtitle and tooltip and passes them to GridToolCard. The card's body is filled by
 * availableToolCardBody. InstallUnmanagedMenu shows a one-item overflow menu that calls
 * onInstallUnmanaged.
 */
package com.jetbrains.toolbox.ui.views.wide

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.tools.available.AvailableRelease
import com.jetbrains.toolbox.platform.tools.available.AvailableTool
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.LocalWindowId
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.CardNavigationAction
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import org.jetbrains.crystal.MenuItem

@Composable
internal fun AvailableToolCard(
    tool: AvailableTool,
    navigator: Navigator,
    modifier: Modifier = Modifier,
    release: AvailableRelease? = null,
    isNew: Boolean = false,
    onRevealed: (() -> Unit)? = null,
    onInstall: (() -> Unit)?,
    onInstallUnmanaged: (() -> Unit)? = null,
) {
    val i18n = LocalI18n.current
    val enterpriseSettings by LocalEnterpriseToolboxSettingsProvider.current.settings.collectAsState()
    // Unmanaged installation stays off unless the enterprise settings exist and their value is
    // true, so a null settings object or a null value both give false.
    val allowUnmanagedIdeInstallation = enterpriseSettings?.allowUnmanagedIdeInstallation?.value ?: false
    val statisticsManager = LocalStatisticsManager.current
    val windowId = LocalWindowId.current.name
    val detailsScreen = Screen.NewAvailableTool(null, tool.toolId, tool.name)
    val toolId = tool.toolId
    // The paid tip appears only for tools tagged "non_commercial"; for any other tool it is null.
    val paidTipTitle = if (tool.tags.contains("non_commercial")) i18n.tr("Free non-commercial use") else null
    val detailsTip = trl("Show details")

    // The reveal modifier is added only when onRevealed is non-null, since chaining a bare
    // Modifier changes nothing. The click lambda is remembered with all five of its inputs as
    // keys, so it is rebuilt whenever any of them changes.
    GridToolCard(
        name = tool.name,
        icon = tool.icon,
        modifier = modifier.then(onRevealed?.let { Modifier.revealWhenVisible(onRevealed) } ?: Modifier),
        tooltip = detailsTip,
        subtitle = tool.publisherName?.let {
            // For a publisher named Acme, this gives "Name by Acme"; without a publisher, the
            // plain tool name is used.
            i18n.tr(
                "{{name}} by {{vendor}}",
                "name" to tool.name,
                "vendor" to it,
            )
        } ?: tool.name,
        subtitleContent = if (tool.publisherName != null || isNew) {
            {
                availableToolCardContent(tool, isNew)
            }
        } else {
            // When there is no publisher and the tool is not new, no subtitle content is shown.
            null
        },
        primaryActionContent = CardNavigationAction,
        onClick = remember(statisticsManager, toolId, windowId, navigator, detailsScreen) {
            { availableToolCardNavigate(statisticsManager, navigator, detailsScreen, toolId, windowId) }
        },
    ) {
        availableToolCardBody(i18n, allowUnmanagedIdeInstallation,
            tool, release, paidTipTitle, onInstall, onInstallUnmanaged
        )
    }
}

/**
 * `composed` lets revealWhenVisibleAction use composition state separately for each element it
 * modifies.
 */
private fun Modifier.revealWhenVisible(onRevealed: () -> Unit): Modifier =
    composed { revealWhenVisibleAction(onRevealed) }

@Composable
private fun InstallUnmanagedMenu(toolName: String, onInstallUnmanaged: () -> Unit) {
    val i18n = LocalI18n.current
    // The expanded flag is remembered in this composition and starts out collapsed.
    ItemMenu(
        title = i18n.tr("Tool actions"),
        items = listOf(
            MenuItem(
                title = i18n.tr("Install an unmanaged instance"),
            ) { onInstallUnmanaged() },
        ),
        expanded = remember { mutableStateOf(false) },
        icon = { tooltip, iconTint ->
            MoreIcon(
                tooltip = tooltip,
                contentDescription = i18n.tr("{{toolName}} actions", "toolName" to toolName),
                iconTint = iconTint,
            )
        },
    )
}
