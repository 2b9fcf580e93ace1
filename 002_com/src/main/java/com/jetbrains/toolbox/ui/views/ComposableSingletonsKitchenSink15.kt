/*
 * Stores a RowScope composable that shows a link pointing to an outside web address.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Link

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsKitchenSink15 {
    val lambda22: @Composable RowScope.() -> Unit =
        {
            Link("Link external", url = "https://jetbrains.com/", isExternal = true)
        }
}
