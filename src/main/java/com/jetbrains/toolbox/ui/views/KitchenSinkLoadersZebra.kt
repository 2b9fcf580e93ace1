/*
 * Places the loaders from KitchenSinkLambda20 in a HorizontalZebra with a gap of 2.unit.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import org.jetbrains.crystal.geometry.unit
import org.jetbrains.crystal.layout.HorizontalZebra

object KitchenSinkLoadersZebra {
  @Composable
  operator fun invoke(rowScope: RowScope) {
    // Here this is the content lambda's receiver scope.
    HorizontalZebra(gap = 2.unit, content = 
        { KitchenSinkLambda20(this) })
  }
}
