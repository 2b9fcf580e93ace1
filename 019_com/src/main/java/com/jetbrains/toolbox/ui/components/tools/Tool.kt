/*
 * Renders one installed tool as a list row by filling the shared Tool layout's title, license,
 * icon, description and actions slots from an InstalledToolViewState and a ToolsListViewModel. A
 * row click launches the tool only when it has no child tools and can run. If an enterprise
 * configuration is in progress, the click opens a dialog instead, and that dialog's open action
 * goes back through the same launch path with the enterprise check skipped. The row modifier,
 * icon, description and actions share remembered local state: focus, context menu expansion and
 * the enterprise status flag.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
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
import org.jetbrains.crystal.decorations.onRightClick
import org.jetbrains.crystal.geometry.unit
import kotlin.time.Duration.Companion.seconds

@Composable
fun InstalledTool(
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
    // Set from hasFocus, so it is true while the row or any of its children holds focus, and
    // ToolActions receives it.
    var isFocused by remember { mutableStateOf(false) }
    // Kept as a MutableState object rather than a delegate so that the right click handler and
    // ToolActions read and write the same expansion value.
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    // Keyed on the description mode and the enterprise flag, so it resets to false whenever either
    // changes. It becomes true only after a click is blocked by an enterprise configuration.
    var displayConfigurationByEnterpriseStatus by remember(toolState.description.mode, toolState.isBeingConfiguredByEnterprise) {
        mutableStateOf(false)
    }
    var showEnterpriseConfigurationInProgressDialog by remember { mutableStateOf(false) }

    val contentPadding = DefaultGatewayItemContentPadding

    // Collected as state so the license content recomposes whenever the view model's flag emits a
    // new value.
    val isLicenseUiEnabled by toolsListViewModel.licenseUIEnabled.collectAsState()

    val enterpriseSettingsProvider = LocalEnterpriseToolboxSettingsProvider.current
    val enterpriseToolboxSettings by enterpriseSettingsProvider.settings.collectAsState()
    // Allowed only for unmanaged tools whose enterprise settings exist and carry a true flag. Null
    // settings or a null flag yield false, and managed tools are always false.
    val isUnmanagedIdeInstallationAllowed = if (toolState.isUnmanaged) {
        enterpriseToolboxSettings?.allowUnmanagedIdeInstallation?.value ?: false
    } else {
        false
    }

    // Launches the tool unless its enterprise configuration is still in progress.
    fun handleClick(ignoreEnterpriseConfiguration: Boolean) {
        // Example: while isBeingConfiguredByEnterprise is true, a row click passes false and only
        // raises the dialog. Choosing open in the dialog passes true and reaches onLaunchRequest
        // with NO_RUN_AS and the computed unmanaged permission.
        when {
            toolState.isBeingConfiguredByEnterprise && !ignoreEnterpriseConfiguration -> {
                displayConfigurationByEnterpriseStatus = true
                showEnterpriseConfigurationInProgressDialog = true
            }

            else -> {
                onLaunchRequest(RunAsMode.NO_RUN_AS, isUnmanagedIdeInstallationAllowed)
            }
        }
    }

    // The dialog is composed on every recomposition but shown only while the flag is set. Closing
    // it clears the flag without launching, while opening clears it and then launches.
    EnterpriseConfigurationInProgressDialog(
        visible = showEnterpriseConfigurationInProgressDialog,
        onCloseRequest = { showEnterpriseConfigurationInProgressDialog = false },
        onOpenRequest = {
            showEnterpriseConfigurationInProgressDialog = false
            handleClick(ignoreEnterpriseConfiguration = true)
        },
    )

    // Start and end padding are resolved against the current layout direction before being handed
    // to Tool as plain PaddingValues.
    Tool(
        title = {
            ToolTitleFlowRow(
                title = {
                    ToolTitleContent(
                        toolState = toolState,
                        i18n = i18n,
                    )
                },
                license = {
                    ToolLicenseContent(
                        toolState = toolState,
                        isLicenseUiEnabled = isLicenseUiEnabled,
                    )
                },
            )
        },
        accessibleContent = toolState.accessibleContent.localize(i18n),
        modifier = modifier
            .onFocusChanged { isFocused = it.hasFocus }
            .onRightClick { contextMenuExpandedState.value = true }
            .testTag(ToolsListTestTags.installedToolTestTag(toolState.name)),
        contentPadding = PaddingValues(
            start = contentPadding.calculateStartPadding(layoutDirection),
            top = contentPadding.calculateTopPadding(),
            end = contentPadding.calculateEndPadding(layoutDirection),
            bottom = contentPadding.calculateBottomPadding(),
        ),
        isSingleLineContentAllowed = true,
        icon = { iconSize ->
            ToolIcon(
                toolState = toolState,
                size = iconSize,
                displayConfigurationByEnterpriseStatus = displayConfigurationByEnterpriseStatus,
            )
        },
        draggable = draggable,
        onClick = if (toolState.childTools.isEmpty() && toolState.canRun) {
            {
                // Passes false so the enterprise configuration check still applies to ordinary
                // clicks.
                handleClick(ignoreEnterpriseConfiguration = false)
            }
        } else {
            // Parent entries with child tools, and tools that cannot run, get no click handler.
            null
        },
        description = {
            ToolDescription(
                mode = toolState.description,
                opening = opening,
                displayConfigurationByEnterpriseStatus = displayConfigurationByEnterpriseStatus,
                modifier = Modifier.padding(end = 1.5.unit),
                onCancelInstall = {
                    toolsListViewModel.cancel(toolState.channelId)
                },
            )
        },
        actions = {
            ToolActions(
                toolState = toolState,
                toolsListViewModel = toolsListViewModel,
                i18n = i18n,
                isFocused = isFocused,
                contextMenuExpandedState = contextMenuExpandedState,
                onContinueUpdateRequest = onContinueUpdateRequest,
                onLaunchRequest = onLaunchRequest,
                onUninstallRequest = onUninstallRequest,
                onInstallUnmanagedRequest = onInstallUnmanagedRequest,
            )
        },
    )
}

/**
 * Both timeouts are internal, so they are visible across this module. The delayed value is twice
 * the pending one.
 */
internal val DelayedStatusDisplayTimeout = 2.seconds

internal val PendingStatusDisplayTimeout = 1.seconds

private val AvailableToolActionSize = 2.5.unit
