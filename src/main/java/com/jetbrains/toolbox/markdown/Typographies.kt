/*
 * Two composable text styles for markdown rendering, each copying the Material theme's body1 style
 * and overriding colour, size, weight, font family and line height. The getters read the theme and
 * palette at each call, so they only work inside composition.
 */
package com.jetbrains.toolbox.markdown

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import org.jetbrains.crystal.theme.CrystalPalette
import org.jetbrains.crystal.theme.defaultFontFamily
import org.jetbrains.crystal.theme.monospaceFontFamily

/**
 * Body text: 14sp with a 21sp line height, so each line is 1.5 times the font size.
 */
val MarkdownParagraphTextStyle: TextStyle
  @Composable
  get() = MaterialTheme.typography.body1.copy(
    color = CrystalPalette.General.primaryText.current,
    fontSize = 14.sp,
    fontWeight = FontWeight.Medium,
    fontFamily = defaultFontFamily,
    lineHeight = 21.sp
  )

/**
 * Code is one step smaller at 13sp in the monospace font, but has a taller 22sp line height.
 */
val MarkdownCodeFontStyle: TextStyle
  @Composable
  get() = MaterialTheme.typography.body1.copy(
    color = CrystalPalette.General.primaryText.current,
    fontSize = 13.sp,
    fontWeight = FontWeight.Medium,
    fontFamily = monospaceFontFamily,
    lineHeight = 22.sp
  )
