/*
 * Pairs a light and a dark color, with dark defaulting to light, and during composition picks one
 * by the current MaterialTheme's isLight flag.
 */
package org.jetbrains.crystal

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

class ThemeColor(val light: Color, val dark: Color = light) {
    val current: Color
        @JvmName("getCurrent")
        @Composable get() = if (MaterialTheme.colors.isLight) this.light else this.dark
}
