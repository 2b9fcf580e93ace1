/*
 * Holds one shared composable lambda whose body is empty, so it draws nothing.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable

object `ComposableSingletons$NewKt` {
    internal val `lambda$1850162536`: @Composable () -> Unit = {
    }
}
