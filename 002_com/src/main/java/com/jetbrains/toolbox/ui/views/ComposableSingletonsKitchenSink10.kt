/*
 * Keeps a stored RowScope composable that places a VerticalZebra layout inside a row.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsKitchenSink10 {
    val lambda18: @Composable RowScope.() -> Unit =
        {
            VerticalZebra(rowHeight = 1.unit, columns = ComposableSingletonsKitchenSink9.lambda17)
        }
}
