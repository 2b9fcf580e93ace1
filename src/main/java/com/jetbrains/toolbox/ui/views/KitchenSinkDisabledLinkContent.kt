/*
 * Stores a RowScope composable that shows a link in its disabled state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Link

@Suppress("ktlint:standard:function-naming")
internal object KitchenSinkDisabledLinkContent {
    val disabledLinkContent: @Composable RowScope.() -> Unit =
        {
            Link(text = "Link disabled", onClick = {}, enabled = false)
        }
}
