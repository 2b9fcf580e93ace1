/*
 * Composable content for an animated visibility block that shows a translated hint saying the heap
 * size is in megabytes, with the default size filled in.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import name.kropp.kotlinx.gettext.I18n

internal class XmxHeapSizeHint(
  private val i18n: I18n,
  private val normalizedDefaultXmx: Long,
) {

  @Composable
  fun invoke(scope: AnimatedVisibilityScope) {
    // The Long is formatted with toString, so a value of 2048 is shown as 2048 MB.
    Text(i18n.tr("Heap size in megabytes. Default is {{size}} MB", "size" to normalizedDefaultXmx.toString()))
  }
}
