/*
 * Binds a row-scoped title to a stored RowScope, so invoking the instance renders the title inside
 * that row's scope.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

@Suppress("RedundantVisibilityModifier")
internal class SmallItemContent(private val title: @Composable RowScope.() -> Unit, private val thisRow: RowScope) {

    @Composable
    public operator fun invoke() {
        thisRow.title()

    }
}
