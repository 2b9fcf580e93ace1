/*
 * Adds a 12 dp vertical gap to a column, fading and expanding it in when hidden is false and
 * fading and shrinking it out when hidden is true.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.crystal.animations.FastFadeInOut
import org.jetbrains.crystal.animations.fastVerticalExpandTransition
import org.jetbrains.crystal.animations.fastVerticalShrinkTransition

internal class UnsentStatisticsFade(
  private val hidden: Boolean,
): ColumnScope.() -> Unit {

  @Composable
  override fun invoke(columnScope: ColumnScope) {
    columnScope.run {
      // Visibility is the inverse of hidden; for example, hidden = false shows the spacer.
      FastFadeInOut(
        !hidden,
        enter = fastVerticalExpandTransition,
        exit = fastVerticalShrinkTransition,
      ) {
        Spacer(Modifier.height(12.dp))
      }
    }
  }
}
