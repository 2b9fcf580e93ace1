/*
 * Holds a title icon until it is invoked, then passes the stored description to the icon
 * composable as its accessibility text.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.runtime.Composable

/**
 * Title icon content: runs [icon] with [iconDescription].
 */
internal class TitleIconContent(
    private val icon: @Composable (accessibilityIconDescription: String) -> Unit,
    private val iconDescription: String,
) {

    @Composable
    operator fun invoke() {
        icon(iconDescription)
    }
}
