package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.theme.ThemeManager
import kotlinx.coroutines.flow.StateFlow

/**
 * Passes through the given flow unchanged; this class never changes the theme itself.
 */
class FrontendThemeManager(override val isDarkTheme: StateFlow<Boolean>) : ThemeManager {
  // The theme is given by the backend's settings; this process does not follow the system's itself.
  override val isSystemThemeSupported: Boolean get() = false
}
