/*
 * Requests a snackbar from the manager, keeps it in shared state while it is shown, then clears
 * that state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager

suspend fun showKitchenSinkSnackbar(
    snackbarManager: SnackbarManager,
    snackbarText: MutableState<TextFieldValue>,
    defaultText: String,
    textOnlyChecked: MutableState<Boolean>,
    snackbarInfo: MutableState<SnackbarInfo?>
) {
    // An empty text field falls back to defaultText.
    snackbarInfo.value =
        snackbarManager.test(
            text = snackbarText.value.text.ifEmpty { defaultText },
            textOnly = textOnlyChecked.value
        )
    snackbarManager.showSnackbar(snackbarInfo.value!!)
    // Reset runs only after showSnackbar returns.
    snackbarInfo.value = null
}
