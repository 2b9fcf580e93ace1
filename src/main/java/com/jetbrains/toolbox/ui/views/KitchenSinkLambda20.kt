/*
 * Emits eleven loaders into the given HorizontalZebraScope.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import org.jetbrains.crystal.Loader
import org.jetbrains.crystal.layout.HorizontalZebraScope

object KitchenSinkLambda20 {
  @Composable
  operator fun invoke(horizontalZebraScope: HorizontalZebraScope) {
    // Loaders at 10%..100% progress, then one without progress
    for(i in 1 until 11) {
      // Dividing by 10.0F gives a float, so i=1 gives 0.1 and i=10 gives 1.0.
      Loader(progress = i / 10.0F)
    }
    Loader()
  }
}
