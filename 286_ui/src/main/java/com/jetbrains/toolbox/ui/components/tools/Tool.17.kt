/*
 * Fills usage-statistics records for the installed-tools popup, settings and What's New actions,
 * and supplies small composables and callbacks for the tool screen. Menu logging goes through one
 * callback that takes an action and an optional selected item: open and close pass no item, while
 * item clicks pass ACTION with the item. A What's New click first logs the menu item, then logs a
 * whatsNew counter event, then navigates. Opening from the enterprise dialog depends on the user
 * being internal and on how the event was generated.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.platform.UriHandler
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.fus.FusFieldDescriptions
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.platform.image.ImageKey
import com.jetbrains.toolbox.ui.REPORT_ISSUE_URL
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import org.jetbrains.crystal.EventGenerator
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.TaggedText
import org.jetbrains.crystal.layout.HSpacer

// This file shows part of the tool screen code: menu logging and navigation helpers,
// notice and dialog content, and the restart entry points for the composables.
// Members used here but declared in other parts:
//   private fun InstalledToolMenu(toolState: InstalledToolViewState, toolsListViewModel: ToolsListViewModel, onLaunchRequest, onUninstallRequest, quitAction, forceQuitAction, contextExpandedState, onInstallUnmanagedRequest)
//   private fun ToolNotice(notice: InstalledToolViewState.Notice)
//   private fun EnterpriseConfigurationInProgressDialog(visible: Boolean, onCloseRequest: (EventGenerator) -> Unit, onOpenRequest: (EventGenerator) -> Unit)
//   private fun ToolVersion(toolDescription: InstalledToolViewState.ToolDescriptionViewState, opening: Boolean)
//   private fun logInstalledToolsPopupEvent(action: FusEnums.UIAction, uiSelectedItem: FusEnums.UISelectedItem?, windowId: String, event: FusFieldDescriptions.UIPopupEvent)

private fun logInstalledToolsPopup(
    statisticsManager: StatisticsManager,
    windowId: String,
    action: FusEnums.UIAction,
    uiSelectedItem: FusEnums.UISelectedItem?,
) {
    // The lambda's receiver is the popup event record, and it is handed on as `event` so that
    // logInstalledToolsPopupEvent can fill its fields.
    statisticsManager.logger.logVararg(Fus.Counters.UI.installedToolsPopup) {
        logInstalledToolsPopupEvent(action, uiSelectedItem, windowId, this)
    }
}

private fun logMenuOpenOrClose(
    logMenuAction: (FusEnums.UIAction, FusEnums.UISelectedItem?) -> Unit,
    open: Boolean,
) {
    // true maps to OPEN and false to CLOSE; no item is selected when the menu itself opens or
    // closes, so the second argument is null.
    val action = if (open) FusEnums.UIAction.OPEN else FusEnums.UIAction.CLOSE
    logMenuAction(action, null)
}

private fun logMenuItemAction(
    logMenuAction: (FusEnums.UIAction, FusEnums.UISelectedItem?) -> Unit,
    item: FusEnums.UISelectedItem,
) {
    // Item clicks always use ACTION, so a click on WHATS_NEW is recorded as (ACTION, WHATS_NEW).
    logMenuAction(FusEnums.UIAction.ACTION, item)
}

/**
 * Sets fields on the record that the caller passes in. The generator is always MOUSE, whatever
 * input was actually used.
 */
private fun logSettingsOpen(uiSettings: FusFieldDescriptions.UISettings) {
    uiSettings.action = FusEnums.UIAction.OPEN
    uiSettings.generator = FusEnums.UIGenerator.MOUSE
}

/**
 * Action, generator and source are fixed values; withTool attaches the tool's id and build from
 * the view state.
 */
private fun logWhatsNewTool(toolState: InstalledToolViewState, toolAction: FusFieldDescriptions.UIToolAction) {
    toolAction.action = FusEnums.UIAction.OPEN
    toolAction.generator = FusEnums.UIGenerator.MOUSE
    toolAction.source = FusEnums.UISource.TOOL_TAB
    toolAction.withTool(toolState.toolId, toolState.build)
}

private fun onWhatsNewClick(
    logMenuItemClick: (FusEnums.UISelectedItem) -> Unit,
    statisticsManager: StatisticsManager,
    navigator: Navigator,
    toolState: InstalledToolViewState,
    remDevId: DevEnvironmentId?,
) {
    // The menu click is logged before the whatsNew counter and before navigation, so both events
    // are recorded even though the screen then changes.
    logMenuItemClick(FusEnums.UISelectedItem.WHATS_NEW)
    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
        logWhatsNewTool(toolState, this)
    }
    // Passes the tool's name, version, build and channel, along with the remote environment id,
    // which may be null and is passed on as is.
    navigator.navigate(Screen.WhatsNewInInstalledTool(
        toolState.name,
        toolState.version,
        toolState.build,
        toolState.channelId,
        false,
        remDevId,
        null
    ))
}

/**
 * Forwards all eight arguments to InstalledToolMenu in the same order, without changing them.
 */
@Composable
private fun InstalledToolMenuWrapper(
    toolState: InstalledToolViewState,
    toolsListViewModel: ToolsListViewModel,
    onLaunchRequest: (InstalledToolViewState, EventGenerator) -> Unit,
    onUninstallRequest: () -> Unit,
    quitAction: () -> Unit,
    forceQuitAction: () -> Unit,
    contextExpandedState: MutableState<Boolean>,
    onInstallUnmanagedRequest: (EventGenerator) -> Unit,
) = InstalledToolMenu(
    toolState,
    toolsListViewModel,
    onLaunchRequest,
    onUninstallRequest,
    quitAction,
    forceQuitAction,
    contextExpandedState,
    onInstallUnmanagedRequest,
)

@Composable
private fun toolNoticeContent(icon: ImageKey, tintColor: Color, notice: InstalledToolViewState.Notice, i18n: I18n) {
    // Puts a 1.75-unit tinted icon, a 0.5-unit gap and the localized message in one horizontal
    // row.
    Row {
        Icon(
            icon,
            size = 1.75.unit,
            tint = tintColor,
        )
        HSpacer(0.5.unit)
        SecondaryText(
            localize(notice.message, i18n)
        )
    }
}

@Composable
private fun ToolNoticeWrapper(notice: InstalledToolViewState.Notice) = ToolNotice(notice)

private fun enterpriseCloseRequest(onCloseRequest: (EventGenerator) -> Unit, event: EventGenerator) {
    // Forwards the event unchanged; closing has no conditions, unlike opening.
    onCloseRequest(event)
}

// Only internal users may open the tool while configuration is in progress, and not via keyboard.
private fun enterpriseOpenRequest(isInternalUser: Boolean, onOpenRequest: (EventGenerator) -> Unit, event: EventGenerator) {
    // For example, an internal user who clicks with the mouse opens the tool. A keyboard event, or
    // any event from a user who is not internal, is dropped without calling any callback.
    if (isInternalUser && event != EventGenerator.Keyboard) {
        onOpenRequest(event)
    }
}

@Composable
private fun enterpriseConfigurationContent(
    i18n: I18n,
    urlHandler: UriHandler,
) {
    Column {
        // tr replaces {{issueTrackerUrl}} with REPORT_ISSUE_URL, and TaggedText shows the [url]
        // markup as a link labelled "filing an issue". Keying remember on urlHandler keeps the
        // same click callback across recompositions until the handler changes.
        TaggedText(
            text = i18n.tr("The tool is being configured according to your organization's policies." +
                           " Wait until the configuration is complete before opening the tool." +
                           "\n\nIf the process takes longer than expected, consider [url]{{issueTrackerUrl}}|filing an issue[/url]",
            "issueTrackerUrl" to REPORT_ISSUE_URL
            ),
            onLinkClick = remember(urlHandler) { urlHandler::openUri },
        )
    }
}

@Composable
private fun EnterpriseConfigurationInProgressDialogWrapper(
    visible: Boolean,
    onCloseRequest: (EventGenerator) -> Unit,
    onOpenRequest: (EventGenerator) -> Unit,
) = EnterpriseConfigurationInProgressDialog(visible, onCloseRequest, onOpenRequest)

@Composable
private fun ToolVersionWrapper(toolDescription: InstalledToolViewState.ToolDescriptionViewState, opening: Boolean) =
    ToolVersion(toolDescription, opening)

private fun describeSemantics(accessibleDescription: String, semantics: SemanticsPropertyReceiver) {
    // Writes onto the receiver, so call it from inside a semantics block to give the element this
    // accessible description.
    semantics.contentDescription = accessibleDescription
}

private fun showWhatsNewOnTextClick(onShowWhatsNew: () -> Unit, text: String) {
    // The clicked text does not affect the outcome, because every call invokes onShowWhatsNew.
    onShowWhatsNew()
}
