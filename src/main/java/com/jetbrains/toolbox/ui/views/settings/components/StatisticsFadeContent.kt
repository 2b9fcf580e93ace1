/*
 * Animates a "Statistics" text within a column. It fades in with a vertical expand while hidden is
 * false, and shrinks away while hidden is true.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition

/**
 * Content that only appears while it's not hidden.
 */
internal class StatisticsFadeContent(
    private val hidden: Boolean,
) {
    @Composable
    @Suppress("UnusedReceiverParameter")
    operator fun ColumnScope.invoke() {
        // Hidden is fixed for each instance, so showing or hiding the text takes an instance built
        // with the other value.
        FastFadeInOut(
            visible = !hidden,
            enter = fastVerticalExpandTransition,
            exit = fastVerticalShrinkTransition,
            content = {
                Text("Statistics")
            }
        )
    }
}
