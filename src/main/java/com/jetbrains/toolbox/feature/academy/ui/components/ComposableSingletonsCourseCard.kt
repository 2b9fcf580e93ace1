/*
 * Defines shared composable lambdas for a course card. Two of them draw icons from a size, a
 * container size and a theme color, and one draws a translated subtitle inside a row.
 */
package com.jetbrains.toolbox.feature.academy.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import com.jetbrains.toolbox.feature.academy.ui.images.AcademyImageKeys
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.platform.images.GenericImageKeys
import com.jetbrains.toolbox.ui.LocalI18n
import org.jetbrains.crystal.Icon
import org.jetbrains.crystal.SecondaryText
import org.jetbrains.crystal.ThemeColor

/**
 * The tint is read through ThemeColor.current, so this must run during composition. The rocket
 * lambda differs only in its image key.
 */
internal val arrowRightIcon: @Composable (Dp, Dp, ThemeColor) -> Unit = { size, containerSize, tint ->
    Icon(key = GenericImageKeys.ArrowRight, size = size, tint = tint.current, containerSize = containerSize)
}

internal val rocketIcon: @Composable (Dp, Dp, ThemeColor) -> Unit = { size, containerSize, tint ->
    Icon(key = AcademyImageKeys.Rocket, size = size, tint = tint.current, containerSize = containerSize)
}

/**
 * As a RowScope extension, it fits a row slot, and its label goes through the current I18n.
 */
internal val beginnerFriendlySubtitle: @Composable RowScope.() -> Unit = {
    val i18n: I18n = LocalI18n.current

    SecondaryText(i18n.tr("Beginner-friendly"))
}
