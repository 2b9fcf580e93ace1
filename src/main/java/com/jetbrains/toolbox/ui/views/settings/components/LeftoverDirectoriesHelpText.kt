/*
 * Shows the translated explanation of leftover tool directories. The four literals are joined into
 * one string, which serves as the single lookup key passed to tr.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import name.kropp.kotlinx.gettext.I18n

class LeftoverDirectoriesHelpText(
  private val i18n: I18n,
) {
  @Composable
  operator fun invoke() {
    Text(i18n.tr(
      "Leftover directories were used by older versions of tools previously installed " +
      "on your computer to store version-specific settings and caches. " +
      "They have not been modified for more than a month. " +
      "Deleting them can free up some space."
    ))
  }
}
