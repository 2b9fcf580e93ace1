package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import org.jetbrains.crystal.layout.VSpacer

// Shared composable lambda instances used by Wizard.kt.
internal object `ComposableSingletons$WizardKt` {
  /**
   * The body is empty, so invoking this composes nothing. Its key differs from the height-keeping
   * placeholder below, so the two are separate composition groups.
   */
  @Suppress("UNCHECKED_CAST")
  internal val `_lambda$_1519004971` = composableLambdaInstance(
    key = -1519004971,
    tracked = false,
    block =
      @Composable {
      }
  ) as (Composer, Int) -> Unit

  // Placeholder that keeps the navigator's height while it fades in or out.
  @Suppress("UNCHECKED_CAST", "unused")
  private val `_lambda$_1801092629` = composableLambdaInstance(
    key = -1801092629,
    tracked = false,
    block =
      @Composable { _: AnimatedVisibilityScope ->
        VSpacer(DefaultWizardNavigatorHeight)
      }
  ) as (AnimatedVisibilityScope, Composer, Int) -> Unit
}
