/*
 * Holds the sidebar's mode, animated width and interaction callbacks. modeSpec builds a new
 * SidebarModeSpec from mode and the private animated flag on every read.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.ui.unit.Dp

import com.jetbrains.toolbox.ui.mainwindow.SidebarModeSpec
import com.jetbrains.toolbox.ui.rhizome.models.SidebarMode

class MainWindowSidebarState(
  val mode: SidebarMode,
  val animatedWidth: Dp,
  private val animated: Boolean,
  val onToggle: () -> Unit,
  val onResponsiveModeChange: (SidebarMode) -> Unit,
  val onDoubleClick: () -> Unit,
  val onDrag: (Dp) -> Unit,
) {
  val modeSpec: SidebarModeSpec
    get() = SidebarModeSpec(mode, animated)
}
