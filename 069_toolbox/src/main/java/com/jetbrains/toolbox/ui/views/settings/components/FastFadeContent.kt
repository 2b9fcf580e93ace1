/*
 * Renders an empty column child through FastFadeInOut, with transitions enabled only when the
 * instance is not hidden, the fast vertical expand used on enter and the shrink on exit.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition

private class FastFadeContent(
    private val hidden: Boolean,
) {
    @Composable
    fun ColumnScope.Content() {
        FastFadeInOut(
            enableTransitions = !hidden,
            enter = fastVerticalExpandTransition,
            exit = fastVerticalShrinkTransition,
        ) {
        }
    }
}
