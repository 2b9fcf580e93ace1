/*
 * Holds one composable lambda in a singleton object.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle

/**
 * Composable lambdas used by Main.kt.
 */
object `ComposableSingletons$MainKt` {
    /**
     * Ignores its TextStyle argument and emits nothing, though code in the same module can
     * reassign it.
     */
    internal var lambda_1: @Composable (TextStyle) -> Unit = { _ -> }
}
