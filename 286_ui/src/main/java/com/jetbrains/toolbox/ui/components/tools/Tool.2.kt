package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.ui.LocalEnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.NewToolInstallUnmanagedInfo
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayItemContentPadding
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.decorations.onSecondaryClick

@Composable
internal fun InstalledTool(
    toolState: InstalledToolViewState,
    toolsListViewModel: ToolsListViewModel,
    draggable: Boolean,
    opening: Boolean,
    modifier: Modifier = Modifier,
    onLaunchRequest: (RunAsMode, Boolean) -> Unit,
    onUninstallRequest: () -> Unit,
    onContinueUpdateRequest: () -> Unit,
    onInstallUnmanagedRequest: (NewToolInstallUnmanagedInfo) -> Unit,
) {
    val layoutDirection = LocalLayoutDirection.current
    val i18n = LocalI18n.current
    // Updated from onFocusChanged and read by the row content.
    val isFocused = remember { mutableStateOf(false) }
    // Opened by a secondary click on the row.
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    // Reset whenever the tool status or its enterprise configuration state changes
    val displayConfigurationByEnterpriseStatus = remember(
        toolState.description.status,
        toolState.isBeingConfiguredByEnterprise,
    ) { mutableStateOf(false) }
    // Not keyed, unlike the status flag above, so an open dialog stays open when the tool status
    // changes.
    val showEnterpriseConfigurationInProgressDialog = remember { mutableStateOf(false) }
    val itemContentPadding = DefaultGatewayItemContentPadding
    val licenseUIEnabled = toolsListViewModel.licenseUIEnabled.collectAsState()
    val settings = LocalEnterpriseToolboxSettingsProvider.current.settings.collectAsState()
    // Unmanaged only when the tool says so and enterprise settings allow it; missing settings or a
    // missing flag count as not allowed.
    val isUnmanaged = toolState.isUnmanaged &&
        (settings.value?.allowUnmanagedIdeInstallation?.value ?: false)

    // Shared by the row click, which always passes false, so clicks and the dialog's open action
    // go through the same launch path.
    fun handleClick(ignoreEnterpriseConfiguration: Boolean) = installedToolHandleClick(
        toolState,
        isUnmanaged,
        toolsListViewModel,
        onLaunchRequest,
        displayConfigurationByEnterpriseStatus,
        showEnterpriseConfigurationInProgressDialog,
        ignoreEnterpriseConfiguration,
    )

    // The dialog's open action receives its own argument instead of reusing the status-reset flag,
    // so launches from there follow the same rules as a click.
    EnterpriseConfigurationInProgressDialog(
        visible = showEnterpriseConfigurationInProgressDialog.value,
        onCloseRequest = { hideEnterpriseDialog(showEnterpriseConfigurationInProgressDialog, it) },
        onOpenRequest = {
            openEnterpriseDialog(
                showEnterpriseConfigurationInProgressDialog,
                toolState,
                isUnmanaged,
                toolsListViewModel,
                onLaunchRequest,
                displayConfigurationByEnterpriseStatus,
                it,
            )
        },
    )

    // Clicking launches only a leaf tool that can run; with child tools or no run ability onClick
    // is null. The padding is rebuilt from the default with start and end resolved for the current
    // layout direction.
    Tool(
        content = {
            installedToolContent(toolState, i18n, licenseUIEnabled)
        },
        text = localize(toolState.accessibleContent, i18n),
        modifier = modifier
            .onFocusChanged { handleFocusChange(isFocused, it) }
            .onSecondaryClick { contextMenuExpandedState.value = true }
            .testTag(ToolsListTestTags.installedToolTestTag(toolState.name)),
        contentPadding = PaddingValues(
            start = itemContentPadding.calculateStartPadding(layoutDirection),
            top = itemContentPadding.calculateTopPadding(),
            end = itemContentPadding.calculateEndPadding(layoutDirection),
            bottom = itemContentPadding.calculateBottomPadding(),
        ),
        enabled = true,
        icon = { size ->
            installedToolIcon(toolState, displayConfigurationByEnterpriseStatus, size)
        },
        draggable = draggable,
        onClick = if (toolState.childTools.isEmpty() && toolState.canRun) {
            { handleClick(false) }
        } else null,
        columnContent = {
            installedToolColumnContent(
                toolState,
                opening,
                toolsListViewModel,
                displayConfigurationByEnterpriseStatus,
                this,
            )
        },
        rowContent = {
            installedToolRowContent(
                toolState,
                toolsListViewModel,
                i18n,
                isFocused,
                onContinueUpdateRequest,
                onLaunchRequest,
                onUninstallRequest,
                contextMenuExpandedState,
                onInstallUnmanagedRequest,
                this,
            )
        },
    )
}
