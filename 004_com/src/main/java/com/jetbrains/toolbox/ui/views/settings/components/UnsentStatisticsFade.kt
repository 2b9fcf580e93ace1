/*
 * Shows a notice that no unsent statistics remain, animated in with a fast vertical expand and out
 * with a fast vertical shrink.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition

@Composable
fun ColumnScope.UnsentStatisticsFade(visible: Boolean) {
    // The flag is inverted before it reaches FastFadeInOut, so the notice's visibility is the
    // opposite of visible.
    FastFadeInOut(
        !visible,
        enter = fastVerticalExpandTransition,
        exit = fastVerticalShrinkTransition
    ) {
        // Uses the theme's default paragraph style with its color replaced by the normal text
        // color.
        Text(
            text = "There are no unsent statistics (anymore)",
            style = AppThemeDefinition.typographyScheme.paragraphDefault.copy(color = AppThemeDefinition.colorScheme.textNormal),
        )
    }
}
