/*
 * Fills the additional header text field from the view state, or asks the model to load the header
 * when the state has none yet. A field that already holds a value is never overwritten, so
 * repeated calls keep what the user typed.
 */
package com.jetbrains.toolbox.ui.views.settings.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState

import kotlinx.coroutines.delay

internal suspend fun additionalHeaderLoader(
  state: SettingsViewState.Advanced,
  valueState: MutableState<TextFieldValue?>,
  isTestingEnvironment: Boolean,
  model: SettingsViewModel.Advanced,
) {
  val additionalHeaderValue = state.additionalHeaderValue
  if (additionalHeaderValue != null) {
    val value: TextFieldValue? = valueState.value
    if (value == null) {
      // The cursor goes to the end of the text, so a 10-character header gets selection
      // TextRange(10).
      valueState.value =
        TextFieldValue(
          text = additionalHeaderValue,
          selection = TextRange(additionalHeaderValue.length)
        )
    }
  } else {
    // The 500 ms wait comes before the load request and is skipped in tests.
    if (!isTestingEnvironment) {
      delay(500L)
    }
    model.loadAdditionalHeaderOnce()
  }
}
