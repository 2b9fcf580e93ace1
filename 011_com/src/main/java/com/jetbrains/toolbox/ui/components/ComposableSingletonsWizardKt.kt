/*
 * Holds two composable lambdas for the wizard: a spacer that runs inside an animated-visibility
 * scope, and an empty slot.
 */
package com.jetbrains.toolbox.ui.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

internal object `ComposableSingletons$WizardKt` {
  /**
   * Fills vertical space equal to DefaultWizardNavigatorHeight.
   */
  internal val `lambda-1`: @Composable AnimatedVisibilityScope.() -> Unit = {
    Spacer(Modifier.height(DefaultWizardNavigatorHeight))
  }

  internal val `lambda-2`: @Composable () -> Unit = {}
}
