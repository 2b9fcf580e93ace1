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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusState
import org.jetbrains.crystal.EventGenerator
import androidx.compose.ui.unit.Dp
import androidx.compose.foundation.layout.ColumnScope
import com.jetbrains.toolbox.tools.ToolStatus
import org.jetbrains.crystal.layout.Badge
import org.jetbrains.crystal.layout.WithBadge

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
        title = {
            installedToolContent(toolState, i18n, licenseUIEnabled)
        },
        accessibleContent = toolState.accessibleContent.localize(i18n),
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
        icon = { size ->
            installedToolIcon(toolState, displayConfigurationByEnterpriseStatus, size)
        },
        isDraggable = draggable,
        onClick = if (toolState.childTools.isEmpty() && toolState.canRun) {
            { handleClick(false) }
        } else null,
        description = {
            installedToolColumnContent(
                toolState,
                opening,
                toolsListViewModel,
                displayConfigurationByEnterpriseStatus,
                this,
            )
        },
        action = {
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

@Composable
private fun ToolIcon(
    toolState: InstalledToolViewState,
    size: Dp,
    displayConfigurationByEnterpriseStatus: Boolean,
) {
    // Order matters: when enterprise status display is on and there is no status yet, Progress
    // wins over Running and Error.
    val progressBadge = when {
        displayConfigurationByEnterpriseStatus && toolState.description.status == null -> Badge.Progress
        toolState.toolStatus == ToolStatus.RUNNING -> Badge.Active
        toolState.toolStatus == ToolStatus.ERROR -> Badge.Error
        else -> Badge.None
    }
    val status = toolState.description.status
    // Only statuses whose progress indication is IconBadge can put a progress badge on the icon;
    // other indications fall back to progressBadge.
    val badgeStatus = if (status?.progress == InstalledToolViewState.ToolStatusViewState.ProgressIndication.IconBadge) {
        status
    } else {
        null
    }
    val shouldDisplayIconProgressBadge = if (badgeStatus != null) {
        // The status progress badge appears only once rememberDelayElapsed returns true for this
        // status.
        rememberDelayElapsed(badgeStatus)
    } else {
        false
    }
    // A progress badge from the status replaces whatever progressBadge chose.
    val shownBadge = if (shouldDisplayIconProgressBadge) {
        Badge.Progress
    } else {
        progressBadge
    }

    WithBadge(
        badge = shownBadge,
        modifier = if (shownBadge == Badge.Progress) {
            Modifier.testTag("toolIconProgressBadge")
        } else {
            Modifier
        }
    ) {
        ToolIconContent(toolState, size)
    }
}

@Composable
private fun ToolIconContent(toolState: InstalledToolViewState, size: Dp) {
    com.jetbrains.toolbox.ui.components.ToolIcon(
        toolState.icon,
        size = size,
        enabled = toolState.isEnabled
    )
}

/**
 * Installed-tool variant: shows badges, version and launch command, and always passes a cancel
 * callback.
 */
@Composable
private fun ToolDescription(
    state: InstalledToolViewState.ToolDescriptionViewState,
    opening: Boolean,
    displayConfigurationByEnterpriseStatus: Boolean,
    modifier: Modifier = Modifier,
    onCancelProgressRequest: () -> Unit,
) {
    ToolDescriptionLayout(
        state = state,
        modifier = modifier,
        displayToolVersion = true,
        opening = opening,
        displayConfigurationByEnterpriseStatus = displayConfigurationByEnterpriseStatus,
        onCancelProgressRequest = onCancelProgressRequest
    )
}

private fun handleFocusChange(isFocused: MutableState<Boolean>, focusState: FocusState) {
    isFocused.value = focusState.isFocused
}

private fun hideEnterpriseDialog(showEnterpriseConfigurationInProgressDialog: MutableState<Boolean>, event: EventGenerator) {
    showEnterpriseConfigurationInProgressDialog.value = false
}

@Composable
private fun installedToolIcon(toolState: InstalledToolViewState, displayConfigurationByEnterpriseStatus: State<Boolean>, size: Dp) =
    ToolIcon(toolState, size, displayConfigurationByEnterpriseStatus.value)

@Composable
private fun installedToolColumnContent(
    toolState: InstalledToolViewState,
    opening: Boolean,
    toolsListViewModel: ToolsListViewModel,
    displayConfigurationByEnterpriseStatus: State<Boolean>,
    columnScope: ColumnScope,
) = ToolDescription(toolState.description, opening, displayConfigurationByEnterpriseStatus.value) {
    toolsListViewModel.cancel(toolState.channelId)
}
