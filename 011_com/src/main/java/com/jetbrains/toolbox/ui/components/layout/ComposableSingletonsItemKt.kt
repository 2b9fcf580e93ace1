/*
 * Holds one shared composable lambda that draws nothing when invoked.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.runtime.Composable

object `ComposableSingletons$ItemKt` {
    internal val lambda_1: @Composable () -> Unit = @Composable { -> }
}
