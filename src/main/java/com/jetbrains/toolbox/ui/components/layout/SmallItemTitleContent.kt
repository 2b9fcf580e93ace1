package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Title content of a small item: runs [title] with [thisRow] as its receiver.
 */
internal class SmallItemTitleContent(
    private val title: @Composable RowScope.() -> Unit,
    private val thisRow: RowScope,
) {

    @Composable
    operator fun invoke() {
        // Calling title on thisRow places its children in the row this object was built with, not
        // the caller's.
        thisRow.title()
    }
}
