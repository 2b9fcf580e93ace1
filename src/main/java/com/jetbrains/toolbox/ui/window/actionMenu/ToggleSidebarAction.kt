/*
 * Builds an action that flips the main sidebar's stored state in the database when invoked from
 * the main window.
 */
package com.jetbrains.toolbox.ui.window.actionMenu

import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.platform.actions.Action
import com.jetbrains.toolbox.platform.actions.buildAction
import com.jetbrains.toolbox.ui.actions.UIActions
import com.jetbrains.toolbox.ui.actions.UIDataKeys
import com.jetbrains.toolbox.ui.rhizome.MainSidebarStateEntity
import com.jetbrains.toolbox.ui.window.KnownWindowIds
import fleet.kernel.change
import kotlinx.coroutines.launch

/** Switches the main window's sidebar between full and compact; only the main window has one. */
fun toggleSidebarAction(): Action = buildAction(UIActions.toggleSidebar, trl("Toggle Sidebar")) {
    val windowId = required(UIDataKeys.windowId)
    dynamic {
        // hidden is computed inside dynamic from windowId.value, so it follows the window the
        // action belongs to.
        hidden = windowId.value != KnownWindowIds.mainWindow
        callback {
            // toggleState is given the change scope explicitly, so the flip happens inside one
            // database change.
            coroutineScope.launch { change { MainSidebarStateEntity.toggleState(this) } }
        }
    }
}
