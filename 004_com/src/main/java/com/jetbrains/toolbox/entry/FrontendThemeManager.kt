/*
 * Wraps a caller-supplied dark-theme StateFlow as a ThemeManager, returning that same flow
 * instance.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.theme.ThemeManager
import kotlinx.coroutines.flow.StateFlow

class FrontendThemeManager(private val isDarkTheme: StateFlow<Boolean>) : ThemeManager {
    override fun isDarkTheme() = isDarkTheme
}
