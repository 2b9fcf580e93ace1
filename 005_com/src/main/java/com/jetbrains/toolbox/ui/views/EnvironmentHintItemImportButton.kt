/*
 * Shows a localized Import button in the default style; clicking it accepts the given environment
 * hint through its onAccept callback.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.gateway.EnvironmentHintViewState
import org.jetbrains.crystal.Button

data class EnvironmentHintItemImportButton(
  private val i18n: I18n,
  private val hint: EnvironmentHintViewState
) {
  @Composable
  fun invoke() {
    Button(i18n.tr("Import"), isDefault = true) {
      hint.onAccept()
    }
  }
}
