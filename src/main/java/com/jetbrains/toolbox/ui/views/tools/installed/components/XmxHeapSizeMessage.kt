/*
 * Shows a localized error line saying the heap size cannot drop below a fixed minimum in MB,
 * styled as body2 text in the theme's onError color.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import name.kropp.kotlinx.gettext.I18n

internal class XmxHeapSizeMessage(private val i18n: I18n, private val normalizedDefaultXmx: Long) {
  @Composable
  operator fun AnimatedVisibilityScope.invoke() {
    Text(
      text = i18n.tr("Heap size cannot be less than {{minValue}} MB", "minValue" to normalizedDefaultXmx.toString()),
      style = MaterialTheme.typography.body2.copy(
        color = MaterialTheme.colors.onError
      )
    )
  }
}
