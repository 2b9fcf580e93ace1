/*
 * Runs the debounced check of the dynamic port range in the advanced settings. It does nothing
 * unless the dirty flag is set. Otherwise it waits inputEventDelay milliseconds, except in tests,
 * and then stores the result of validateAndSave as the error text.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import kotlinx.coroutines.delay

internal suspend fun advancedSectionDynamicPortValidation(
  isTestingEnvironment: Boolean,
  inputEventDelay: Long,
  dirtyState: MutableState<Boolean>,
  model: SettingsViewModel.Advanced,
  i18n: I18n,
  startTextFieldValueState: MutableState<TextFieldValue?>,
  endTextFieldValueState: MutableState<TextFieldValue?>,
  sshDynamicPortForwardingErrorState: MutableState<String?>,
) {
  val isDirty = dirtyState.value
  if (isDirty) {
    // Tests skip the wait, so the result is stored without suspending.
    if (!isTestingEnvironment) {
      delay(inputEventDelay)
    }
    // Whatever validateAndSave returns, null included, replaces the previous error text, and the
    // dirty flag is left as it was.
    sshDynamicPortForwardingErrorState.value =
      validateAndSave(
        model,
        i18n,
        startTextFieldValueState,
        endTextFieldValueState
      )
  }
}
