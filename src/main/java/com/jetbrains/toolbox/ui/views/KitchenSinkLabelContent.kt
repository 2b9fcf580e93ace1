/*
 * Stores a RowScope composable that shows a single text Label, meant to be placed inside a row.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Label

@Suppress("ktlint:standard:function-naming")
internal object KitchenSinkLabelContent {
    val labelContent: @Composable RowScope.() -> Unit =
        {
            Label("Label")
        }
}
