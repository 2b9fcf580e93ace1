package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.geometry.getUnit
import org.jetbrains.crystal.layout.VerticalZebra

@Suppress("ktlint", "detekt")
object ComposableSingletonsKitchenSinkKt83 {
    @Composable
    operator fun invoke(
        `$this$Component`: RowScope,
    ) {
        // Wraps lambda_83 in a VerticalZebra whose lineWidth is getUnit(1), inside the enclosing
        // Component row.
        VerticalZebra(
            lineWidth = getUnit(1),
            content = ComposableSingletonsKitchenSinkKt.lambda_83,
        )
    }
}
