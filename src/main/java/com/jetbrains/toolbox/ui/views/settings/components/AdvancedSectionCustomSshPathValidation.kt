/*
 * Handles the custom SSH executable path after a fixed 2000 ms pause. It stores the input, lets
 * the model judge the path and sets the error flag to the opposite of the model's answer.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel

import kotlinx.coroutines.delay

internal suspend fun advancedSectionCustomSshPathValidation(
  input: TextFieldValue,
  model: SettingsViewModel.Advanced,
  textFieldValueState: MutableState<TextFieldValue?>,
  isErrorState: MutableState<Boolean>,
  isDirtyState: MutableState<Boolean>,
) {
  delay(2000L)
  textFieldValueState.value = input
  val inputText = input.text
  isErrorState.value = !model.onCustomSshExecutablePathChange(inputText)
  // The dirty flag is cleared only after the check has finished.
  isDirtyState.value = false
}
