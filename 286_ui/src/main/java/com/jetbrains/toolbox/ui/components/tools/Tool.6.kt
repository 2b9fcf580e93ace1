package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.tools.model.licensing.LicenseType
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.LocalStatisticsManager
import com.jetbrains.toolbox.ui.components.MoreIcon
import com.jetbrains.toolbox.ui.components.layout.ItemMenu
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import org.jetbrains.crystal.MenuItem
import org.jetbrains.crystal.TooltipArea
import org.jetbrains.crystal.layout.SpacedRow

private val AvailableToolActionSize = 2.5.unit

@Composable
fun ToolAction(
    isHovered: Boolean,
    modifier: Modifier = Modifier,
    iconModifier: Modifier = Modifier,
    imageKey: ImageKey = GenericImageKeys.arrowRight
) {
    val i18n = LocalI18n.current

    // The size is applied after the caller's modifier, so every action box ends up the same size
    // whatever the caller passes.
    Box(
        modifier = modifier.size(AvailableToolActionSize),
    ) {
        // The icon and tooltip are drawn only while hovered; otherwise the box stays empty but
        // keeps its fixed size, so the row layout does not shift on hover.
        if (isHovered) TooltipArea(tooltip = i18n.tr("Show details")) {
            ToolActionTooltipContent(imageKey, iconModifier)
        }
    }
}

/**
 * The context menu containing the only available action for the available tools (as of now): start the unmanaged tool
 * installation wizard.
 *
 * @param availableTool the containing available tool model
 * @param contextExpandedState the expanded state of the menu
 * @param onClickInstallUnmanaged callback to be executed when the install of new unmanaged tool instance was requested
 */
@Composable
private fun InstallUnmanagedToolMenu(
    availableTool: AvailableToolViewState,
    contextExpandedState: MutableState<Boolean>,
    onClickInstallUnmanaged: () -> Unit
) {
    val i18n = LocalI18n.current
    val menuItems = listOf(
        MenuItem(i18n.tr("Install an unmanaged instance"), onClick = onClickInstallUnmanaged),
    )
    // The test tag lets UI tests find this menu.
    ItemMenu(
        i18n.tr("Tool actions"), menuItems, Modifier.testTag("availableToolMenu"),
        expandedState = contextExpandedState,
        icon = { description, tint -> MoreIcon(description, i18n.tr("{{toolName}} menu", "toolName" to availableTool.name), tint) })
}

@Composable
private fun AvailableToolDescription(
    availableTool: AvailableToolViewState,
    isRemote: Boolean,
    contextMenuExpandedState: MutableState<Boolean>,
    modifier: Modifier = Modifier,
    onInstallRequest: () -> Unit,
    onInstallUnmanagedRequest: () -> Unit
) {
    val i18n = LocalI18n.current
    val statistics = LocalStatisticsManager.current
    val settingsProvider = LocalEnterpriseToolboxSettingsProvider.current
    // Settings are collected as state so that this row recomposes whenever the enterprise settings
    // change.
    val settings by settingsProvider.settings.collectAsState()
    val licenseInfo = availableTool.licenseInfo
    // A missing license info counts as not free for non-commercial use; only the NON_COMMERCIAL
    // type sets this flag.
    val freeForNonCommercialUse = licenseInfo?.type == LicenseType.NON_COMMERCIAL

    SpacedRow(
        spaceSize = 1.25.unit, modifier = modifier, verticalAlignment = Alignment.CenterVertically
    ) {
        AvailableToolDescriptionContent(
            freeForNonCommercialUse,
            i18n,
            isRemote,
            availableTool,
            contextMenuExpandedState,
            onInstallUnmanagedRequest,
            statistics,
            onInstallRequest,
            settings
        )
    }
}
