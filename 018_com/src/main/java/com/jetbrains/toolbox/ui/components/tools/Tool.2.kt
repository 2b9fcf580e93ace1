/*
 * Renders one installed-tool row by collecting local UI state and handing slot lambdas to `Tool`
 * for the title, license, icon, description and trailing actions. The component keeps state for
 * focus, the context menu, the enterprise-status display and the enterprise dialog. A run request
 * passes through `handleClick`. While the tool is being configured by the enterprise, the request
 * opens a dialog instead of launching. Only the dialog's open action can then force the launch.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.PointerMatcher
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.onClick
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.pointer.PointerButton
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.testTag
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.ui.LocalGatewayIntegration
import com.jetbrains.toolbox.ui.LocalI18n
import com.jetbrains.toolbox.ui.components.NewToolUninstallInfo
import com.jetbrains.toolbox.ui.components.layout.DefaultGatewayItemContentPadding
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.geometry.unit

/**
 * Launch requests made here always pass `RunAsMode.BACKGROUND` with `init` false. The same
 * `onLaunchRequest` is also passed unchanged to `InstalledToolTrailing`.
 */
@Composable
fun InstalledTool(
    toolState: InstalledToolViewState,
    toolsListViewModel: ToolsListViewModel,
    draggable: Boolean,
    opening: Boolean,
    modifier: Modifier = Modifier,
    onLaunchRequest: (runAsMode: RunAsMode, init: Boolean) -> Unit,
    onUninstallRequest: (NewToolUninstallInfo) -> Unit
) {
    val layoutDirection = LocalLayoutDirection.current
    val isInGateway = LocalGatewayIntegration.current
    val i18n = LocalI18n.current
    // Updated by `onFocusChanged` on the row and forwarded to the trailing actions.
    var isFocused by remember { mutableStateOf(false) }
    // Kept as a `MutableState` object, not a delegate, so the secondary-click handler and
    // `InstalledToolTrailing` share one instance.
    val contextMenuExpandedState = remember { mutableStateOf(false) }
    // Reset whenever the description mode or the enterprise configuration status changes
    var displayConfigurationByEnterpriseStatus by remember(toolState.description.mode, toolState.isBeingConfiguredByEnterprise) { mutableStateOf(false) }
    // Not keyed, unlike the flag above, so it stays open until either dialog callback clears it.
    var showEnterpriseConfigurationInProgressDialog by remember { mutableStateOf(false) }
    val defaultPadding = DefaultGatewayItemContentPadding
    val licenseUIEnabled by toolsListViewModel.licenseUIEnabled.collectAsState()

    // With `force` false and enterprise configuration running, this only shows the status and the
    // dialog. Otherwise it launches. For example, the dialog's open action calls this with true,
    // which skips the check.
    fun handleClick(force: Boolean) {
        if (toolState.isBeingConfiguredByEnterprise && !force) {
            displayConfigurationByEnterpriseStatus = true
            showEnterpriseConfigurationInProgressDialog = true
        } else {
            onLaunchRequest(RunAsMode.BACKGROUND, false)
        }
    }

    // Composed on every recomposition. `visible` decides whether it shows, and opening hides it
    // before forcing the launch.
    EnterpriseConfigurationInProgressDialog(
        visible = showEnterpriseConfigurationInProgressDialog,
        onCloseRequest = { showEnterpriseConfigurationInProgressDialog = false },
        onOpenRequest = {
            showEnterpriseConfigurationInProgressDialog = false
            handleClick(true)
        }
    )

    // Resolves the tool's accessible content through the current `i18n` for the row's content
    // description.
    val accessibleContentDescription = localize(toolState.accessibleContent, i18n)

    // A secondary mouse click opens the context menu
    val toolModifier = modifier
        .onFocusChanged { isFocused = it.isFocused }
        .onClick(matcher = PointerMatcher.mouse(PointerButton.Secondary)) {
            // Only opens the menu. The shared state goes to `InstalledToolTrailing` along with it.
            contextMenuExpandedState.value = true
        }.testTag(ToolsListTestTags.installedToolTestTag(toolState.name))

    // Copies each side of the default padding, resolving start and end against the current layout
    // direction.
    val contentPadding = PaddingValues(
        start = defaultPadding.calculateStartPadding(layoutDirection),
        top = defaultPadding.calculateTopPadding(),
        end = defaultPadding.calculateEndPadding(layoutDirection),
        bottom = defaultPadding.calculateBottomPadding()
    )

    // A run action exists only for a runnable tool with no child tools. A tool with two child
    // tools, or with `canRun` false, passes null.
    val handleRun = if (toolState.childTools.isEmpty() && toolState.canRun) {
        { handleClick(false) }
    } else {
        null
    }

    // `displayConfigurationByEnterpriseStatus` feeds both the icon and the description, so one
    // click updates both.
    Tool(
        modifier = toolModifier,
        contentDescription = accessibleContentDescription,
        title = {
            ToolTitleFlowRow(
                title = { InstalledToolTitle(toolState, i18n) },
                info = { InstalledToolLicense(toolState = toolState, uiEnabled = licenseUIEnabled) },
            )
        },
        icon = { toolIconSize -> ToolIcon(toolState, toolIconSize, displayConfigurationByEnterpriseStatus) },
        contentPadding = contentPadding,
        onRun = handleRun,
        description = {
            ToolDescription(
                toolState.description,
                opening,
                displayConfigurationByEnterpriseStatus,
                Modifier.padding(end = 1.5.unit),
                onCancel = { toolsListViewModel.cancel(toolState.channelId) }
            )
        },
        actions = {
            InstalledToolTrailing(
                toolState,
                toolsListViewModel,
                i18n,
                isInGateway,
                isFocused,
                onLaunchRequest,
                onUninstallRequest,
                contextMenuExpandedState,
            )
        },
        isDraggable = draggable
    )
}
