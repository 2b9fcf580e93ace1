/*
 * Light and dark color pairs for the themed surfaces, dividers, borders, placeholder and secondary
 * text, links and popups.
 */
package org.jetbrains.crystal

import androidx.compose.ui.graphics.Color

internal val DIALOG_BACKGROUND = ThemeColor(light = Color.White, dark = Color(0xFF363A40))
internal val DIVIDER_COLOR = ThemeColor(Color(0xFFE5E9ED), Color(0xFF5B5D5E))
internal val HOVER_BACKGROUND = ThemeColor(Color(0xFFEBF6FF), Color(0xFF2E3338))
/**
 * Reuses the light hover color but has its own dark shade for menus.
 */
internal val MENU_HOVER_BACKGROUND = ThemeColor(light = HOVER_BACKGROUND.light, dark = Color(0xFF3E4347))
internal val BORDER_COLOR = ThemeColor(Color(0xFFB8D1E5), Color(0xFF5B5D5E))
internal val INPUT_PLACEHOLDER_COLOR = ThemeColor(Color(0xFFB9B9B9), Color(0xFF656566))
internal val SECONDARY_TEXT_COLOR = ThemeColor(Color(0xFF808080), Color(0xFF989899))
internal val LINK_HOVER_COLOR = ThemeColor(Color(0xFF1264CC), Color(0xFF7CBAF7))
/**
 * In dark mode this matches the dark value of DIALOG_BACKGROUND.
 */
internal val POPUP_BACKGROUND = ThemeColor(Color(0xFF121314), Color(0xFF363A40))
/**
 * Passes a single color, unlike the other entries.
 */
internal val POPUP_TEXT_COLOR: ThemeColor = ThemeColor(Color(0xFF989899))
