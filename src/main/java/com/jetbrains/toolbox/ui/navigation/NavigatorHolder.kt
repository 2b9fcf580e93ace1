package com.jetbrains.toolbox.ui.navigation

/**
 * A window that navigates: its [navigator] while the window exists, null otherwise.
 */
interface NavigatorHolder {
  val navigator: Navigator?
}
