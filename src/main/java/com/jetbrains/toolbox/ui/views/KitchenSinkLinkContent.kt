/*
 * Stores a RowScope composable that shows a plain, enabled text link.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Link

@Suppress("ktlint:standard:function-naming")
internal object KitchenSinkLinkContent {
    val linkContent: @Composable RowScope.() -> Unit =
        {
            Link(text = "Link", onClick = {})
        }
}
