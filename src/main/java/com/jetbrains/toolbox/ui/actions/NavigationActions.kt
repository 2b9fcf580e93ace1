/*
 * Builds three UI actions, each pairing an id from UIActions with a translated label and a
 * callback that launches a coroutine. The update check launches in the coroutineScope available
 * inside the callback builder. Both navigation actions launch in the passed appScope and ask
 * MainWindowManager to show a screen.
 */
package com.jetbrains.toolbox.ui.actions

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.ui.navigation.Screen
import com.jetbrains.toolbox.ui.window.MainWindowManager
import com.jetbrains.toolbox.viewmodel.mainmenu.MainMenuViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun checkForUpdatesAction(mainMenuViewModel: MainMenuViewModel): Action =
    buildAction(UIActions.checkForUpdates, trl("Check for updates")) {
        callback {
            // Unlike the navigation actions, this check does not use an app-wide scope passed in
            // by the caller.
            coroutineScope.launch { mainMenuViewModel.checkForUpdates() }
        }
    }

/** Opens the main window on the kitchen sink screen; the window is shown from [appScope], which outlives the caller's. */
fun navigateToKitchenSinkAction(mainWindowManager: MainWindowManager, appScope: CoroutineScope): Action =
    buildAction(UIActions.navigateToKitchenSink, trl("Kitchen Sink")) {
        callback {
            appScope.launch { mainWindowManager.showMainWindow(Screen.KitchenSink) }
        }
    }

fun navigateToSettingsAction(mainWindowManager: MainWindowManager, appScope: CoroutineScope): Action =
    buildAction(UIActions.navigateToSettings, trl("Settings")) {
        callback {
            // A new Screen.Settings() is built on each invocation, while the kitchen sink action
            // passes the single Screen.KitchenSink value.
            appScope.launch { mainWindowManager.showMainWindow(Screen.Settings()) }
        }
    }
