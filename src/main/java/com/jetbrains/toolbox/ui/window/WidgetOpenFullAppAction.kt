/*
 * Wraps the suspending showMainWindow in an action whose callback starts it in the action's
 * coroutine scope.
 */
package com.jetbrains.toolbox.ui.window

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.ui.actions.UIActions
import kotlinx.coroutines.launch

/** The tray widget's menu item that opens the main window. */
fun widgetOpenFullAppAction(mainWindowManager: MainWindowManager): Action =
    buildAction(UIActions.widgetOpenFullApp, trl("Open Full App")) {
        callback {
            // The callback does not suspend, so the window is shown from a launched coroutine
            // after the callback returns.
            coroutineScope.launch { mainWindowManager.showMainWindow() }
        }
    }
