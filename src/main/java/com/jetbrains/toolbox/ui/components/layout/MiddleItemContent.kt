package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Renders the title of a middle item in the scope of its row.
 */
@Suppress("RedundantVisibilityModifier")
internal class MiddleItemContent(private val title: @Composable RowScope.() -> Unit, private val thisRow: RowScope) {

    @Composable
    public operator fun invoke() {
        // Calls title with thisRow as receiver, so RowScope modifiers such as weight apply to that
        // row.
        thisRow.title()

    }
}
