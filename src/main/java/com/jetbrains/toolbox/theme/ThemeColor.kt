/*
 * A serializable pair of colors: one for the light theme, one for the dark theme.
 */
package com.jetbrains.toolbox.theme

import kotlinx.serialization.Serializable

@Serializable
class ThemeColor(val light: Color, val dark: Color)
