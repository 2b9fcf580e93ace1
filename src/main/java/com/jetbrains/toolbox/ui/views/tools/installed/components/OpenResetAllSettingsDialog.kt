/*
 * Callback that opens the reset dialog by setting the shared Compose state to true.
 */
package com.jetbrains.toolbox.ui.views.tools.installed.components

import androidx.compose.runtime.MutableState

internal class OpenResetAllSettingsDialog(
  private val dialogState: MutableState<Boolean>,
) : Function0<Unit> {

  override fun invoke() {
    dialogState.value = true
  }
}
