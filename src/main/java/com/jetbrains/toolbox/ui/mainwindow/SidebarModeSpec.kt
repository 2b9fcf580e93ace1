package com.jetbrains.toolbox.ui.mainwindow

import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode

/**
 * How the main window's sidebar is drawn: its mode, and whether a change of mode is animated.
 */
data class SidebarModeSpec(
  val mode: SidebarMode,
  val animated: Boolean = false,
)
