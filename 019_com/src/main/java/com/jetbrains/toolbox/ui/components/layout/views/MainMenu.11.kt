/*
 * Builds click handlers for main menu entries, each recording a mainMenu counter event with the
 * clicked item, a CLICK action and a MOUSE generator before doing its work. The handlers that open
 * settings also record a settings OPEN event before navigating. Functions returning () -> Unit
 * build lambdas, so nothing is logged or opened until the menu invokes them. selfUpdateMenuClick
 * instead acts as soon as it is called.
 */
package com.jetbrains.toolbox.ui.components.layout.views

import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.fus.FusEnums
import com.jetbrains.toolbox.manager.StatisticsManager

/**
 * Connectivity is read at click time, not when the handler is built, so it reflects the state
 * current at that moment.
 */
private fun openAccountInSettings(statisticsManager: StatisticsManager, context: AppSettingsContext, connectivityState: Model<HeaderRefToolbox<Connectivity>>): () -> Unit = {
    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
        item = FusEnums.MainMenuItems.OPEN_ACCOUNT_IN_SETTINGS
        action = FusEnums.MainMenuActions.CLICK
        generator = FusEnums.UIGenerator.MOUSE
    }

    (connectivityState.value.value as? Connectivity.Connected)?.let {
        // Reached only when the state is Connected; in any other state the click stays logged, but
        // no settings event is sent and nothing opens.
        statisticsManager.logger.logVararg(Fus.Counters.UI.settings) {
            action = FusEnums.UIAction.OPEN
            generator = FusEnums.UIGenerator.MOUSE
        }

        context.openAccountSettings(it.subject)
    }
}

private fun openSettings(statisticsManager: StatisticsManager, context: AppSettingsContext): () -> Unit = {
    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
        item = FusEnums.MainMenuItems.OPEN_SETTINGS
        action = FusEnums.MainMenuActions.CLICK
        generator = FusEnums.UIGenerator.MOUSE
    }

    statisticsManager.logger.logVararg(Fus.Counters.UI.settings) {
        action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
    }

    context.openRootSettings()
}

private fun openHelpInSettings(statisticsManager: StatisticsManager, context: AppSettingsContext): () -> Unit = {
    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
        item = FusEnums.MainMenuItems.OPEN_HELP_IN_SETTINGS
        action = FusEnums.MainMenuActions.CLICK
        generator = FusEnums.UIGenerator.MOUSE
    }

    statisticsManager.logger.logVararg(Fus.Counters.UI.settings) {
        action = FusEnums.UIAction.OPEN
        generator = FusEnums.UIGenerator.MOUSE
    }

    context.openHelpSettings()
}

private fun checkForUpdates(statisticsManager: StatisticsManager, context: AppSettingsContext): () -> Unit = {
    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
        item = FusEnums.MainMenuItems.CHECK_FOR_UPDATES
        action = FusEnums.MainMenuActions.CLICK
        generator = FusEnums.UIGenerator.MOUSE
    }

    context.checkForUpdate()
}

/**
 * The click is logged before exit() is called, so the event is emitted ahead of the exit request.
 */
private fun quit(statisticsManager: StatisticsManager, context: EventsContext): () -> Unit = {
    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
        item = FusEnums.MainMenuItems.QUIT
        action = FusEnums.MainMenuActions.CLICK
        generator = FusEnums.UIGenerator.MOUSE
    }

    context.exit()
}

/**
 * The caller supplies the menu item to log, so this one path records whichever update entry was
 * clicked.
 */
private fun selfUpdateMenuClick(statisticsManager: StatisticsManager, onUpdateRequest: () -> Unit, updateMenuItemType: FusEnums.MainMenuItems) {
    statisticsManager.logger.logVararg(Fus.Counters.UI.mainMenu) {
        this.item = updateMenuItemType
        action = FusEnums.MainMenuActions.CLICK
        generator = FusEnums.UIGenerator.MOUSE
    }

    // The update callback runs only after the click event has been logged.
    onUpdateRequest()
}
