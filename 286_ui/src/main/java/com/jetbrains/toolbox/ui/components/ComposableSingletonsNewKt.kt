/*
 * Holds one shared composable lambda whose block is empty, so invoking it composes nothing.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

// Shared composable lambda instances used by New.kt.
internal object `ComposableSingletons$NewKt` {
  /**
   * It is built once, on first access to the object, and every caller gets this same instance.
   */
  @Suppress("UNCHECKED_CAST")
  internal val `lambda$1850162536` = composableLambdaInstance(
    key = 1850162536,
    tracked = false,
    block =
      @Composable {
      }
  ) as (Composer, Int) -> Unit
}
