package com.jetbrains.toolbox.desktop.tray

import com.jetbrains.toolbox.api.localization.LocalizableString

/**
 * A context menu entry that a feature adds to the tray icon's menu: shown while [available],
 * running [run] when clicked.
 */
interface TrayMenuExtraItem {
  val name: LocalizableString

  val available: Boolean

  fun run()
}
