package com.jetbrains.toolbox.desktop.tray

/**
 * One entry of the tray icon's context menu: its [text] and the [action] a click runs.
 */
data class ContextMenuItem(val text: String, val action: () -> Unit)
