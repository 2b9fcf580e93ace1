package com.jetbrains.toolbox.theme

import kotlinx.coroutines.flow.StateFlow

/**
 * Whether the app is drawn dark: the user's choice of theme, or the system's when the user chose
 * to follow it.
 */
interface ThemeManager {
  val isDarkTheme: StateFlow<Boolean>

  /**
   * Whether the system's theme can be followed on this machine.
   */
  val isSystemThemeSupported: Boolean
}
