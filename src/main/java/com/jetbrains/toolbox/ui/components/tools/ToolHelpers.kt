/*
 * Helpers for the tools list UI, built from getters and setters over Compose state, a launch click
 * handler that waits on enterprise configuration, a check that reveals an available tool once it
 * scrolls into the tray viewport, navigation to an available tool's screen, accessibility
 * semantics, and builders for statistics events. Launching goes through handleClick, which either
 * requests a launch or raises the two enterprise flags. launchDespiteEnterpriseConfiguration
 * clears the dialog flag and repeats handleClick with force on. The statistics builders only fill
 * fields on the event object that the logger passes in.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.center
import androidx.compose.ui.unit.dp
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.ui.TRAY_WIDGET_HEIGHT
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.EventGenerator

private fun MutableState<Boolean>.showEnterpriseConfigurationInProgressDialog() = value
private fun MutableState<Boolean>.setShowEnterpriseConfigurationInProgressDialog(value : Boolean) { this.value = value }

private fun State<Boolean>.licenseUIEnabled() = value

private fun InstalledToolViewState.updateApplication(toolsListViewModel: ToolsListViewModel) {
    toolsListViewModel.updateApplication(channelId)
}

// While the enterprise configuration is in progress, show its status instead of launching, unless forced
private fun InstalledToolViewState.handleClick(
    onLaunchRequest: (RunAsMode, Boolean?) -> Unit,
    displayConfigurationByEnterpriseStatus: MutableState<Boolean>,
    showEnterpriseConfigurationInProgressDialog: MutableState<Boolean>,
    forceLaunch: Boolean
) {
    // A forced launch, an already running tool or a tool not under enterprise configuration
    // launches at once with the default run-as mode and null as the second argument.
    if (forceLaunch || toolStatus == ToolStatus.RUNNING || !this.isBeingConfiguredByEnterprise) {
        onLaunchRequest(runAsModes.default, null)
    } else {
        // Both flags go up together. The dialog flag stays true until it is dismissed or a forced
        // launch clears it.
        displayConfigurationByEnterpriseStatus.value = true
        showEnterpriseConfigurationInProgressDialog.setShowEnterpriseConfigurationInProgressDialog(true)
    }
}

private fun MutableState<Boolean>.dismissEnterpriseConfigurationInProgressDialog(generator: EventGenerator) {
    // Only the dialog flag is cleared, so the enterprise status display stays as handleClick set
    // it.
    setShowEnterpriseConfigurationInProgressDialog(false)
}

private fun InstalledToolViewState.launchDespiteEnterpriseConfiguration(
    onLaunchRequest: (RunAsMode, Boolean?) -> Unit,
    displayConfigurationByEnterpriseStatus: MutableState<Boolean>,
    showEnterpriseConfigurationInProgressDialog: MutableState<Boolean>,
    generator: EventGenerator
) {
    // With the dialog closed first and forceLaunch set to true, handleClick always takes the
    // launch branch and never raises the flags again.
    showEnterpriseConfigurationInProgressDialog.setShowEnterpriseConfigurationInProgressDialog(false)
    handleClick(
        onLaunchRequest,
        displayConfigurationByEnterpriseStatus,
        showEnterpriseConfigurationInProgressDialog,
        forceLaunch = true
    )
}

private fun MutableState<Boolean>.setFocused(value: Boolean) { this.value = value }

private fun focusChanged(
    isFocused: MutableState<Boolean>,
    it: FocusState
) = isFocused.setFocused(it.isFocused)

internal fun availableToolRevealIfVisible(
    viewPortHeight: Int,
    density: Float,
    onRevealed: () -> Unit,
    coordinates: LayoutCoordinates
) {
    // Pixels become dp by dividing by density. For example, a 120 px tall item at density 2 has
    // its center at 60 px, which gives 30 dp.
    val itemCenter = (coordinates.size.center.y / density).toInt()
    // viewPortHeight goes straight to dp without dividing by density. The window runs from one
    // viewport height above the tray height down to the tray height, with both ends offset by the
    // item's half-height.
    val topVisibilityPoint = TRAY_WIDGET_HEIGHT - viewPortHeight.dp - itemCenter.dp
    val bottomVisibilityPoint = TRAY_WIDGET_HEIGHT - itemCenter.dp

    val positionInWindow = (coordinates.positionInWindow().y / density).dp

    // Reveal once the item's window position lies within the visible tray area
    if (positionInWindow in (topVisibilityPoint + 1.dp)..<bottomVisibilityPoint) {
        // Nothing here remembers an earlier reveal, so each layout pass inside the range calls
        // onRevealed again.
        onRevealed()
    }
}

private fun AvailableToolViewState.logOpen(it: FusFieldDescriptions.UIToolAction) {
    it.action = FusEnums.UIAction.OPEN
    it.generator = FusEnums.UIGenerator.MOUSE
    it.tool = this.toolId
}

internal fun AvailableToolViewState.open(
    statistics: StatisticsManager,
    navigator: Navigator,
    remDevId: DevEnvironmentId
) {
    // The open event goes to the available-tools counter before navigating, and its fields are
    // filled through logOpen on the event receiver.
    statistics.logger.logVararg(Fus.Counters.UI.availableTools) { logOpen(this) }
    navigator.navigate(Screen.NewAvailableTool(remDevId, toolId, name))
}


internal fun SemanticsPropertyReceiver.toolSemanticsButton(accessibleContent: String) {
    // Screen readers hear this element as a button that speaks accessibleContent.
    role = Role.Button
    text = AnnotatedString(accessibleContent)
}

private fun MutableState<Boolean>.getDelayedProgress() = value

private fun MutableState<Boolean>.setDelayedProgress(value: Boolean) {
    this.value = value
}

private fun State<SelfSettings>.settings() = value

private fun StatisticsManager.logMenuAction(action: FusEnums.UIAction, uiSelectedItem: FusEnums.UISelectedItem?) {
    // Every popup event from here is marked as a mouse action with manuallyInstalled set to false.
    logger.logVararg(Fus.Counters.UI.installedToolsPopup) {
        this.generator = FusEnums.UIGenerator.MOUSE
        this.manuallyInstalled = false
        this.action = action
        this.selectedItem = uiSelectedItem
    }
}

private fun logMenuToggled(
    logMenuAction: (FusEnums.UIAction, FusEnums.UISelectedItem?) -> Unit,
    open: Boolean
) {
    // A toggle logs OPEN or CLOSE with no selected item.
    logMenuAction(if (open) FusEnums.UIAction.OPEN else FusEnums.UIAction.CLOSE, null)
}

private fun logMenuItemSelected(
    logMenuAction: (FusEnums.UIAction, FusEnums.UISelectedItem?) -> Unit,
    item: FusEnums.UISelectedItem
) {
    logMenuAction(FusEnums.UIAction.ACTION, item)
}

private fun logSettingsOpen(it: FusFieldDescriptions.UISettings) {
    it.action = FusEnums.UIAction.OPEN
    it.generator = FusEnums.UIGenerator.MOUSE
}

private fun InstalledToolViewState.logOpen(it: FusFieldDescriptions.UIToolAction) {
    it.action = FusEnums.UIAction.OPEN
    it.generator = FusEnums.UIGenerator.MOUSE
    it.source = FusEnums.UISource.TOOL_TAB
    // Unlike the available-tool version, this one records the build along with the tool id and
    // tags the tool tab as the source.
    it.withTool(this.toolId, this.build)
}
