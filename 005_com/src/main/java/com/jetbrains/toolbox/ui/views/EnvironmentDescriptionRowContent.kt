/*
 * Renders two localized links side by side and forwards their clicks to the more-info and restart
 * callbacks given at construction.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import com.jetbrains.toolbox.i18n.gettext.I18n
import org.jetbrains.crystal.Link

data class EnvironmentDescriptionRowContent(
  private val i18n: I18n,
  private val onShowMoreInfoRequest: () -> Unit,
  private val onRestartRequest: () -> Unit
) {
  @Composable
  fun RowScope.invoke() {
    Link(i18n.tr("More info")) { onShowMoreInfoRequest() }
    Link(i18n.tr("Reconnect")) { onRestartRequest() }
  }
}
