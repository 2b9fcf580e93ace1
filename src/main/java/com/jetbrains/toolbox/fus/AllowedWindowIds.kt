package com.jetbrains.toolbox.fus

import com.jetbrains.toolbox.ui.window.KnownWindowIds

/**
 * The values every `windowId` field accepts: the names of the app's two standing windows, and
 * "Unknown", which callers that log from outside any window pass. Events from other windows
 * (dialogs, popups) fail the rule, so only these windows are reported.
 */
val allowedWindowIds: List<String> = listOf(KnownWindowIds.mainWindow.name, KnownWindowIds.trayWidget.name, "Unknown")
