package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.theme.ThemeManager
import kotlinx.coroutines.flow.StateFlow

/**
 * Passes through the given flow unchanged; this class never changes the theme itself.
 */
class FrontendThemeManager(private val isDarkTheme: StateFlow<Boolean>) : ThemeManager {
  override fun isDarkTheme(): StateFlow<Boolean> = isDarkTheme
}
