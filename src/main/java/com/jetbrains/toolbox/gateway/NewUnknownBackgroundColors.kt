package com.jetbrains.toolbox.gateway

import com.jetbrains.toolbox.platform.ui.theme.BackgroundColors
import com.jetbrains.toolbox.platform.ui.theme.Color
import com.jetbrains.toolbox.platform.ui.theme.ThemeColor

/**
 * The newer default palette for environments of an unknown kind: the same six pairs as
 * platform.ui.theme's UnknownBackgroundColors, in the theme model that ui.components converts.
 */
val newUnknownBackgroundColors = BackgroundColors(
  ThemeColor(Color("#DAB9FF"), dark = Color("#3D1D59")),
  ThemeColor(Color("#FFD9D1"), dark = Color("#39235C")),
  ThemeColor(Color("#FFBDFC"), dark = Color("#36275A")),
  ThemeColor(Color("#BFCAFC"), dark = Color("#3F2151")),
  ThemeColor(Color("#E7C7FF"), dark = Color("#29295A")),
  ThemeColor(Color("#FFCBBD"), dark = Color("#47225F")),
)
