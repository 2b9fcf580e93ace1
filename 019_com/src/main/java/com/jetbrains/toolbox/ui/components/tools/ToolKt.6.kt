package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.text
import androidx.compose.ui.text.AnnotatedString
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums.UIAction
import com.jetbrains.toolbox.fus.FusEnums.UIGenerator
import com.jetbrains.toolbox.fus.FusEnums.UISelectedItem
import com.jetbrains.toolbox.fus.FusEnums.UISource
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UISettings
import com.jetbrains.toolbox.fus.FusFieldDescriptions.UIToolAction
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.EventGenerator

// Helpers of the tool composables: statistics logging, reading state delegates,
// semantics and dialog request handling.

/**
 * Logs the open available tool event and navigates to the page of the available tool.
 */
private fun openAvailableTool(
    statistics: StatisticsManager,
    navigator: Navigator,
    remDevId: DevEnvironmentId,
    availableTool: AvailableToolViewState
) {
    // The event is logged before navigation, so it is recorded even if the new screen replaces
    // this one.
    statistics.logger.logVararg(Fus.Counters.UI.availableTools) { setAvailableToolOpenFields(availableTool) }
    navigator.navigate(Screen.NewAvailableTool(remDevId, availableTool.toolId, availableTool.name))
}

/**
 * Helper to set the fields for the open available tool event.
 */
private fun UIToolAction.setAvailableToolOpenFields(availableTool: AvailableToolViewState) {
    action = UIAction.OPEN
    generator = UIGenerator.MOUSE
    tool = availableTool.toolId
}

/**
 * Reads the enterprise settings of the available tool description from their state.
 */
fun availableToolDescriptionSettings(settings: State<EnterpriseToolboxSettings>) = settings.value

/**
 * Reads the enterprise settings of the tool badges row from their state.
 */
private fun toolBadgesRowSettings(settings: State<EnterpriseToolboxSettings>) = settings.value

/**
 * Applies the semantic properties for the tool.
 *
 * @param accessibleContent a user-friendly description of the tool
 * @param semantics semantic properties of the composable.
 */
private fun applyToolSemantics(accessibleContent: String, semantics: SemanticsPropertyReceiver) {
    with(semantics) {
        // The button role and single text let accessibility services announce the whole tool as
        // one clickable element.
        role = Role.Button
        text = AnnotatedString(accessibleContent)
    }
}

/**
 * Whether the delayed progress indicator should be shown.
 */
private var MutableState<Boolean>.displayDelayedProgress: Boolean
    get() = this.value
    set(value) {
        // Writing the state makes every composable that reads it recompose.
        this.value = value
    }

/**
 * Reading the value during composition subscribes the caller to later settings changes.
 */
private fun installedToolMenuSettings(settings: State<SelfSettings>) = settings.value

private fun installedToolMenuEnterpriseSettings(enterpriseToolboxSettings: State<EnterpriseToolboxSettings>) =
    enterpriseToolboxSettings.value

private fun logInstalledToolMenuAction(
    statisticsManager: StatisticsManager,
    action: UIAction,
    uiSelectedItem: UISelectedItem?,
) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup) {
        generator = UIGenerator.MOUSE
        // Every popup event reports the tool as not manually installed and the generator as mouse,
        // whatever the actual input.
        isManuallyInstalled = false
        this.action = action
        selectedItem = uiSelectedItem
    }
}

private fun logMenuOpenState(logMenuAction: (UIAction, UISelectedItem?) -> Unit, open: Boolean) {
    // Opening or closing the menu selects nothing, so the item is always null here.
    logMenuAction(if (open) UIAction.OPEN else UIAction.CLOSE, null)
}

private fun logMenuItemSelected(logMenuAction: (UIAction, UISelectedItem?) -> Unit, item: UISelectedItem) {
    // Only this path sends a selected item, always paired with the ACTION type.
    logMenuAction(UIAction.ACTION, item)
}

/**
 * Sets the given UISettings [this] for the event of opening the settings dialog.
 */
private fun UISettings.setSettingsOpenFields() {
    action = UIAction.OPEN
    generator = UIGenerator.MOUSE
}

private fun openWhatsNew(
    logMenuItemClick: (UISelectedItem) -> Unit,
    statisticsManager: StatisticsManager,
    navigator: Navigator,
    toolState: InstalledToolViewState,
    remDevId: DevEnvironmentId
) {
    // Two separate events are logged, the popup item selection and the what's new counter, and
    // both are logged before navigating away.
    logMenuItemClick(UISelectedItem.WHATS_NEW)

    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) { setWhatsNewFields(toolState) }

    // The arguments are positional, so their order must match the screen's constructor.
    navigator.navigate(
        Screen.WhatsNewInInstalledTool(
            toolState.name,
            toolState.version,
            toolState.build,
            toolState.channelId,
            false,
            remDevId
        )
    )
}

/**
 * Sets the given UIToolAction [this] for the event of opening the what's new page.
 */
private fun UIToolAction.setWhatsNewFields(toolState: InstalledToolViewState) {
    action = UIAction.OPEN
    generator = UIGenerator.MOUSE
    source = UISource.TOOL_TAB
    // Unlike the available tool event, this records the build together with the tool id.
    withTool(toolState.toolId, toolState.build)
}

/**
 * Reads the current JetBrains account from its state.
 * @param activeAccount State of the active JetBrains account.
 * @return The active JetBrains account.
 */
private fun currentJetBrainsAccount(activeAccount: State<JetBrainsAccount>) =
    activeAccount.value

/**
 * Reads the current Enterprise account from its state.
 * @param activeEnterpriseAccount State of the active Enterprise account.
 * @return The active Enterprise account.
 */
private fun currentEnterpriseAccount(activeEnterpriseAccount: State<ToolboxEnterpriseAccount>) =
    activeEnterpriseAccount.value

/**
 * Function to handle a close request event.
 * @param onCloseRequest The callback that receives the close request.
 * @param event The event generator that triggered the close request.
 */
private fun handleCloseRequest(onCloseRequest: (EventGenerator) -> Unit, event: EventGenerator) {
    // Unlike the open request, every close request is forwarded, whoever the user is and whatever
    // generated it.
    onCloseRequest(event)
}

/**
 * Function to handle an open request event; only internal users may open, and not from the keyboard.
 * @param isInternalUser Whether the current user is an internal user.
 * @param onOpenRequest The callback that receives the open request.
 * @param event The event generator that triggered the open request.
 */
private fun handleOpenRequest(isInternalUser: Boolean, onOpenRequest: (EventGenerator) -> Unit, event: EventGenerator) {
    if (isInternalUser) {
        // Requests from non-internal users and keyboard-triggered requests are dropped silently,
        // so the callback never runs and the caller gets no signal.
        if (event != EventGenerator.Keyboard)
            onOpenRequest(event)
    }
}
