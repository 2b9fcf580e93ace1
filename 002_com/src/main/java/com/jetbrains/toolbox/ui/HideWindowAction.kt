/*
 * Hides the main window by delegating to the UI's global state manager.
 */
package com.jetbrains.toolbox.ui

import kotlinx.coroutines.CoroutineScope

class HideWindowAction(
    private val ui: ToolboxUi
) {
    suspend operator fun invoke(
        coroutineScope: CoroutineScope
    ) {
        ui.uiGlobalStateManager.hideWindow()
    }
}
