package com.jetbrains.toolbox.platform.ui.theme

import kotlinx.serialization.Serializable

/** A colour for the light and for the dark theme (the palettes in Colors.kt pair them so). */
@Serializable
class ThemeColor(val light: Color, val dark: Color)
