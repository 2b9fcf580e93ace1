/*
 * Places the children from lambda_10 in a FlowRow, spaced one unit apart horizontally, wrapping
 * onto new lines when the row fills.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.geometry.unit

/**
 * FlowRow belongs to the experimental layout API, so this opt-in is required.
 */
@OptIn(ExperimentalLayoutApi::class)
internal object KitchenSinkLambda13 {
    val content: @Composable RowScope.() -> Unit = {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(1.unit),
            content = `ComposableSingletons$KitchenSinkKt`.lambda_10
        )
    }
}
