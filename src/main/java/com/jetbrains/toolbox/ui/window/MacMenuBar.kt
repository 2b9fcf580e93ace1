/*
 * Builds the View menu of a Compose window's macOS menu bar. Each item reads the UI scale from the
 * settings flow and writes a new scale back through updateSettings, and each item's enabled flag
 * is derived from that scale.
 */
package com.jetbrains.toolbox.ui.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.ui.ZoomScales
import com.jetbrains.toolbox.settings.SettingsManager

/**
 * The window's macOS menu bar: a View menu that steps the UI scale through [ZoomScales], as the zoom actions do.
 */
@Composable
fun MacMenuBar(windowScope: FrameWindowScope, i18n: I18n, settingsManager: SettingsManager) {
  // collectAsState recomposes this menu whenever settings change, so the enabled flags below
  // follow the stored scale.
  val settings by settingsManager.settings.collectAsState()
  val scale = settings.ui.scale
  // A null step means there is no next or previous scale, as the enabled checks treat it; such a
  // step is ignored and the settings stay unchanged.
  val setScale = { newScale: Float? ->
    if (newScale != null) settingsManager.updateSettings { it.copy(ui = it.ui.copy(scale = newScale)) }
  }
  windowScope.MenuBar {
    Menu(i18n.tr("View")) {
      Item(i18n.tr("Actual Size"), enabled = scale != ZoomScales.defaultScale, shortcut = KeyShortcut(Key.Zero, meta = true)) {
        setScale(ZoomScales.defaultScale)
      }
      Item(i18n.tr("Zoom In"), enabled = ZoomScales.nextScale(scale) != null, shortcut = KeyShortcut(Key.Equals, meta = true)) {
        setScale(ZoomScales.nextScale(scale))
      }
      Item(i18n.tr("Zoom Out"), enabled = ZoomScales.previousScale(scale) != null, shortcut = KeyShortcut(Key.Minus, meta = true)) {
        setScale(ZoomScales.previousScale(scale))
      }
    }
  }
}
