/*
 * Keeps two fixed composable lambdas as shared object values: one composes the whole course
 * catalog screen.
 */
package com.jetbrains.toolbox.feature.academy.ui

import androidx.compose.runtime.Composable
import org.jetbrains.crystal.geometry.unit
import com.jetbrains.toolbox.feature.academy.ui.images.AcademyImageKeys
import org.jetbrains.crystal.Icon

object `ComposableSingletons$CourseCatalogScreenKt` {

  internal val `lambda$-1711493859`: @Composable () -> Unit = {
    CourseCatalogScreen()
  }

  /**
   * Draws the filter icon at a fixed size of 8 units.
   */
  internal val `lambda$1522668525`: @Composable () -> Unit = {
    Icon(
      key = AcademyImageKeys.Filter,
      size = 8.unit,
    )
  }
}
