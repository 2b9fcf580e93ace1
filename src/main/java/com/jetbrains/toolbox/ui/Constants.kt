/*
 * Shared layout sizes and theme colours for the UI; most colours are ThemeColor pairs with
 * separate light and dark values, and a few reuse others, such as the popup background built from
 * HEADER_BACKGROUND.
 */
package com.jetbrains.toolbox.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.ThemeColor
import org.jetbrains.crystal.geometry.unit

/**
 * As a top-level val it is computed once, when this file's properties are first accessed, and not
 * again.
 */
val REPORT_ISSUE_URL = com.jetbrains.toolbox.generateReportIssueUrl()

val APP_HORIZONTAL_PADDING = 3.unit
val APP_VERTICAL_PADDING = 2.unit

val TRAY_WIDGET_WIDTH = 440.dp
val TRAY_WIDGET_HEIGHT = 700.dp

val APP_FULL_WIDE_WINDOW_HEADER_HEIGHT = 30.dp

val APP_FULL_WINDOW_WIDTH = 800.dp
val APP_FULL_WINDOW_HEIGHT = 800.dp

/**
 * Same base colour as the dark popup background.
 */
val HEADER_BACKGROUND = Color(0xFF121314)

val WARNING_TEXT_COLOR = ThemeColor(light = Color(0xFFCC8B00), dark = Color(0xFFEDA200))

val NEW_INDICATOR_CONTENT_COLOR = ThemeColor(light = Color.White)
val NEW_INDICATOR_BACKGROUND = ThemeColor(light = Color(0xFFEA368A))

/**
 * An alpha of 0.6 is about 153 of 255, and 0.53 is about 135.
 */
val GATEWAY_SECONDARY_TEXT_COLOR = ThemeColor(light = Color(0xFF1D273D).copy(alpha = 0.6f), dark = Color.White.copy(alpha = 0.53f))

/**
 * Both themes darken with a black overlay, the dark one more strongly at 0.15 against 0.08.
 */
val GATEWAY_HOVER_BACKGROUND = ThemeColor(light = Color.Black.copy(alpha = 0.08f),
                                          dark = Color.Black.copy(alpha = 0.15f))

val GATEWAY_ACTIVE_COLOR = ThemeColor(light = Color(0xFF0EAB36), dark = Color(0xFF78BE5E))
val GATEWAY_ERROR_COLOR = ThemeColor(light = Color(0xFFE55765), dark = Color(0xFFEF6183))
val GATEWAY_HIBERNATED_COLOR = ThemeColor(light = Color(0xFF834DF0), dark = Color(0xFFB99BF8))
val GATEWAY_WARNING_COLOR = ThemeColor(light = Color(0xFFFFAF0F), dark = Color(0xFFF2C55C))

/**
 * The dark popup uses the header colour at 0.95 alpha, about 242 of 255.
 */
val GATEWAY_POPUP_BACKGROUND = ThemeColor(light = Color.White, dark = HEADER_BACKGROUND.copy(alpha = 0.95f))

/**
 * The dark value, white at 0.07 alpha, is the same as the dark popup border colour.
 */
val GATEWAY_POPUP_HOVER_BACKGROUND = ThemeColor(light = Color(0xFF1D273D).copy(alpha = 0.06f),
                                                 dark = Color.White.copy(alpha = 0.07f))

/**
 * An alpha of 0.2 is 51 of 255, and 0.18 is about 46.
 */
val GATEWAY_POPUP_DELIMITER_COLOR = ThemeColor(light = Color(0xFF1D273D).copy(alpha = 0.2f), dark = Color.White.copy(alpha = 0.18f))

/**
 * The light border equals the light popup background, so only the dark theme draws a visible
 * border.
 */
val GATEWAY_POPUP_BORDER_COLOR = ThemeColor(light = GATEWAY_POPUP_BACKGROUND.light, dark = Color.White.copy(alpha = 0.07f))
