/*
 * Composable content for an animated visibility block that shows a translated message saying the
 * heap size must be a number, styled with the theme's onError color.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import name.kropp.kotlinx.gettext.I18n

internal class XmxHeapSizeError(
  private val i18n: I18n,
) {

  @Composable
  fun invoke(scope: AnimatedVisibilityScope) {
    Text(
      text = i18n.tr("Heap size must be a number"),
      style = MaterialTheme.typography.body2.copy(color = MaterialTheme.colors.onError)
    )
  }
}
