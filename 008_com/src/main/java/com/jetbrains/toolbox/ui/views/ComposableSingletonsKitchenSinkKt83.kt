package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.VerticalZebra

@Suppress("ktlint", "detekt")
object ComposableSingletonsKitchenSinkKt83 {
    @Composable
    operator fun invoke(
        `$this$Component`: RowScope,
    ) {
        // Wraps lambda_83 in a VerticalZebra whose lineWidth is 1.unit, inside the enclosing
        // Component row.
        VerticalZebra(
            lineWidth = 1.unit,
            content = ComposableSingletonsKitchenSinkKt.lambda_83,
        )
    }
}
