/*
 * Holds a single composable lambda that emits no UI, for use as an empty slot.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable

internal object `ComposableSingletons$NewKt` {
  internal val `lambda-1`: @Composable () -> Unit = {}
}
