/*
 * Contract exposing the dark-theme flag and a native theme callback.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.ThemeCallback

public interface ThemeManager {
    public val isDarkTheme: Boolean
    public val nativeThemeCallback: ThemeCallback
}
