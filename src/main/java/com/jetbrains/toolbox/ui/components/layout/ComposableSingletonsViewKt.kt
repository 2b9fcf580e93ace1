/*
 * Holds emptyContent, a shared composable lambda that draws nothing when invoked.
 */
package com.jetbrains.toolbox.ui.components.layout

import androidx.compose.runtime.Composable

object `ComposableSingletons$ViewKt` {
    internal val emptyContent: @Composable () -> Unit = @Composable { -> }
}
