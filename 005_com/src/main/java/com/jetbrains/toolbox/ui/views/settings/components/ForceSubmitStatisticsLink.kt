/*
 * Shows a row link that, when clicked, asks the settings model to submit statistics immediately.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import org.jetbrains.crystal.Link

internal class ForceSubmitStatisticsLink(
  private val model: SettingsViewModel.Internal,
) : RowScope.() -> Unit {
  @Composable
  override fun invoke(rowScope: RowScope) {
    rowScope.run {
      // Keyed on the model, so the click handler keeps the same reference across recompositions.
      val onClick = remember(model) { model::forceSubmitStatistics }
      Link("Force submit statistics",
        onClick = onClick)
    }
  }
}
