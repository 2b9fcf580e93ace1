/*
 * Pairs an icon composable with its description, so invoking the instance renders the icon with
 * that text.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.runtime.Composable

@Suppress("RedundantVisibilityModifier")
internal class TitleIconContent(private val icon: @Composable (String) -> Unit, private val iconDescription: String) {
    @Composable
    public operator fun invoke() {
        icon(iconDescription)
    }
}
