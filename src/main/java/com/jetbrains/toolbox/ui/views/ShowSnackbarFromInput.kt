/*
 * Builds a snackbar from text-field input through the manager's test call, shows it, and keeps it
 * in shared state only meanwhile.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager

suspend fun showSnackbarFromInput(
  snackbarManager: SnackbarManager,
  snackbarText: MutableState<TextFieldValue>,
  defaultText: String,
  textOnlyChecked: MutableState<Boolean>,
  snackbarInfo: MutableState<SnackbarInfo?>
) {
  // Only an empty string falls back to defaultText; whitespace-only input is kept.
  val text = snackbarText.value.text.ifEmpty { defaultText }
  snackbarInfo.value = snackbarManager.test(text, textOnlyChecked.value)
  snackbarManager.showSnackbar(snackbarInfo.value!!)
  snackbarInfo.value = null
}
