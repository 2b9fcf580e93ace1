package com.jetbrains.toolbox.ui

import androidx.compose.ui.graphics.Color as ComposeColor
import com.jetbrains.toolbox.theme.Color

/**
 * A theme colour ("#RRGGBB" and its opacity) as Compose draws it.
 */
fun Color.asComposeColor(): ComposeColor = ComposeColor(("FF" + hex.trimStart('#')).toULong(16) shl 32).copy(alpha = opacity)
