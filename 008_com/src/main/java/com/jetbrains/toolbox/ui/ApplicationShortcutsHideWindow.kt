package com.jetbrains.toolbox.ui

/**
 * From [com.jetbrains.toolbox.ui.ToolboxUi.ApplicationShortcuts].
 *
 * Hides the Toolbox App window.
 *
 */
suspend fun ToolboxUi.hideWindowFromShortcut() {
    // Only delegates to the shared UI state; nothing closes here.
    uiGlobalState.hideWindow()

}
