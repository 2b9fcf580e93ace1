package com.jetbrains.toolbox.ui

import com.jetbrains.toolbox.exitGracefully

/**
 * From [com.jetbrains.toolbox.ui.ToolboxUi.ApplicationShortcuts].
 *
 * Quits the whole Toolbox App.
 *
 */
suspend fun ToolboxUi.quitAppFromShortcut(): Nothing {
    // exitGracefully must itself return Nothing, so no code can follow it.
    exitGracefully(statisticsManager, "Quit App shortcut invoked")
}
