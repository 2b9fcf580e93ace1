package com.jetbrains.toolbox.platform.ui.theme

/** What images and colours are chosen for: the light or the dark theme. */
data class ThemeData(val isDark: Boolean)
