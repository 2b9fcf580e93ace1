package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Title content of a middle-sized item: runs [title] with [thisRow] as its receiver.
 */
internal class MiddleItemTitleContent(
    private val title: @Composable RowScope.() -> Unit,
    private val thisRow: RowScope,
) {

    /**
     * Calling title on thisRow places its children in the row this object was built with, not the
     * caller's.
     */
    @Composable
    operator fun invoke() {
        thisRow.title()
    }
}
