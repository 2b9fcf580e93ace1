/*
 * Holds one shared composable that renders the translated "New" badge label.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import com.jetbrains.toolbox.ui.LocalI18n

// Shared composable lambda instances used by Badge.kt.
internal object `ComposableSingletons$BadgeKt` {
  @Suppress("UNCHECKED_CAST")
  internal val newBadgeText = composableLambdaInstance(
    key = 2114419989,
    tracked = false,
    block =
      @Composable {
        // The label goes through the tr method of the LocalI18n value current at composition time,
        // and BadgeText then draws the result.
        BadgeText(LocalI18n.current.tr("New"))
      }
  ) as (Composer, Int) -> Unit
}
