/*
 * Defines a continue-update dialog's view model: tool name, optional title, observable state, and
 * button and lifecycle actions.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.api.localization.LocalizableString
import kotlinx.coroutines.flow.StateFlow

interface ContinueUpdateDialogViewModel {

  val toolName: String

  val title: LocalizableString?
  val state: StateFlow<ContinueUpdateDialogState>

  fun primaryButtonPressed()
  fun cancel()
  fun release()
}
