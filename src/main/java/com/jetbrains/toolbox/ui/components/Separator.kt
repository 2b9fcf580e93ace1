/*
 * Draws a divider line with theme-driven defaults for padding, color and a thickness of 1 dp. The
 * padding is applied through the modifier, so the spacing surrounds the line rather than
 * thickening it.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Divider
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.ThemeColor

@Composable
fun Separator(
    modifier: Modifier = Modifier,
    padding: PaddingValues = DefaultSeparatorPadding,
    color: Color = DefaultSeparatorColor.current,
    thickness: Dp = DefaultSeparatorThickness
) {
    Divider(
        modifier = modifier.padding(padding),
        color = color,
        thickness = thickness,
    )
}

/**
 * Vertical spacing only, with no horizontal inset, so the line spans the full available width.
 */
private val DefaultSeparatorPadding = PaddingValues(horizontal = 0.unit, vertical = 2.5.unit)
private val DefaultSeparatorThickness = 1.dp
private val DefaultSeparatorColor: ThemeColor = CrystalPalette.General.secondaryBorder
