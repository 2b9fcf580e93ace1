/*
 * Renders eight Component entries in a column, each taking its content from a lambda field of
 * ComposableSingletonsKitchenSinkKt; they appear top to bottom in call order.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

@Suppress("ktlint", "detekt")
object ComposableSingletonsKitchenSinkKt84 {
    @Composable
    operator fun invoke(
        `$this$VerticalZebra`: ColumnScope,
    ) {
        // Each Component is emitted where it is called, so reordering these lines reorders the
        // entries.
        Component(content = ComposableSingletonsKitchenSinkKt.lambda_65)
        Component(content = ComposableSingletonsKitchenSinkKt.lambda_71)

        Component(content = ComposableSingletonsKitchenSinkKt.lambda_72)

        Component(content = ComposableSingletonsKitchenSinkKt.lambda_76)

        Component(content = ComposableSingletonsKitchenSinkKt.lambda_78)

        Component(content = ComposableSingletonsKitchenSinkKt.lambda_80)

        Component(content = ComposableSingletonsKitchenSinkKt.lambda_82)

        Component(content = ComposableSingletonsKitchenSinkKt.lambda_84)

    }
}
