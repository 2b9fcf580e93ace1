/*
 * Shows or hides the unsent-statistics content inside a column, animating it with a fast fade
 * combined with vertical expand and shrink transitions.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition

@Composable
fun ColumnScope.UnsentStatisticsFadeInOut(unsentStatisticsIsCollapsed: Boolean) {
    FastFadeInOut(
        visible = !unsentStatisticsIsCollapsed,
        expand = fastVerticalExpandTransition,
        shrink = fastVerticalShrinkTransition,
        content = `ComposableSingletons$InternalSectionKt`.`lambda$584934547`
    )
}
