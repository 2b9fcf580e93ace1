package com.jetbrains.toolbox.ui.components

import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import org.jetbrains.crystal.theme.CrystalPalette

/** Draws [content] with its text in [color]. */
@Composable
fun withTextColor(color: Color, content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalTextStyle provides LocalTextStyle.current.copy(color = color), content = content)
}

/** Draws [content] with primary text while [isActive], secondary text otherwise. */
@Composable
fun withActiveTextColor(isActive: Boolean, content: @Composable () -> Unit) {
    withTextColor(
        if (isActive) CrystalPalette.General.primaryText.current else CrystalPalette.General.secondaryText.current,
        content,
    )
}
