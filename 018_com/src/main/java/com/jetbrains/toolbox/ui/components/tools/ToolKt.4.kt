/*
 * Handles clicks and state reads for the installed-tool menu and the enterprise configuration
 * dialog. The what's-new handler records the click twice, first through the caller's menu-item
 * logger and then as a FUS counter, before it navigates. The enterprise helpers only unwrap
 * Compose State values or pass an EventGenerator on to the supplied callback.
 */
package com.jetbrains.toolbox.ui.components.tools

import androidx.compose.runtime.State
import com.jetbrains.toolbox.accounts.JetBrainsAccount
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccount
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.manager.StatisticsManager
import com.jetbrains.toolbox.ui.navigation.Navigator
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import org.jetbrains.crystal.EventGenerator

// Callbacks used by the installed tool menu and the enterprise configuration dialog.

// "What's new" menu item: logs the click and opens the tool's what's-new screen.
internal fun installedToolMenuWhatsNewClick(
    logMenuItemClick: (FusEnums.UISelectedItem) -> Unit,
    statisticsManager: StatisticsManager,
    navigator: Navigator,
    toolState: InstalledToolViewState,
    remDevId: DevEnvironmentId?
) {
    logMenuItemClick(FusEnums.UISelectedItem.WHATS_NEW)

    // The lambda's receiver, passed as this, is handed to installedToolMenuWhatsNewFields, which
    // fills in the counter's fields from toolState.
    statisticsManager.logger.logVararg(Fus.Counters.UI.whatsNew) {
        installedToolMenuWhatsNewFields(toolState, this)
    }

    // The screen is built from the tool's name, version, build and channel plus remDevId, which
    // may be null; the false and null arguments are fixed here.
    navigator.navigate(
        Screen.WhatsNewInInstalledTool(
            toolState.name,
            toolState.version,
            toolState.build,
            toolState.channelId,
            false,
            remDevId,
            null
        )
    )
}

/**
 * Reading value during composition makes the caller recompose when the account changes.
 */
private fun enterpriseConfigurationActiveAccount(activeAccount: State<JetBrainsAccount>): JetBrainsAccount {
    return activeAccount.value
}

private fun enterpriseConfigurationActiveEnterpriseAccount(
    activeEnterpriseAccount: State<ToolboxEnterpriseAccount>
): ToolboxEnterpriseAccount {
    return activeEnterpriseAccount.value
}

private fun enterpriseConfigurationDialogClose(onCloseRequest: (EventGenerator) -> Unit, it: EventGenerator) {
    onCloseRequest(it)
}

private fun enterpriseConfigurationDialogOpen(onOpenRequest: (EventGenerator) -> Unit, it: EventGenerator) {
    onOpenRequest(it)
}
