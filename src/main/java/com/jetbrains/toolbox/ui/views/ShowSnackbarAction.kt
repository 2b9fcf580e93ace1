/*
 * Builds a snackbar through the manager, keeps it in shared state while it is shown, then clears
 * that state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager

suspend fun showSnackbarAction(
    snackbarManager: SnackbarManager,
    snackbarText: MutableState<TextFieldValue>,
    defaultSnackbarMessage: String,
    textOnlyChecked: MutableState<Boolean>,
    snackbarInfo: MutableState<SnackbarInfo?>,
) {
    // ifEmpty falls back only for empty text, so whitespace-only text is still used.
    val message = snackbarText.value.text.ifEmpty { defaultSnackbarMessage }
    snackbarInfo.value = snackbarManager.test(message, textOnlyChecked.value)
    snackbarManager.showSnackbar(snackbarInfo.value!!)
    // Cleared only after showSnackbar returns.
    snackbarInfo.value = null
}
