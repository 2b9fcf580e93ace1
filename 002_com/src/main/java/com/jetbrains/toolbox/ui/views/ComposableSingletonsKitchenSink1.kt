/*
 * Holds one stored composable lambda that renders GatewayComponents, taking no arguments.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsKitchenSink1 {
    val lambda1: @Composable () -> Unit =
        {
            GatewayComponents()
        }
}
