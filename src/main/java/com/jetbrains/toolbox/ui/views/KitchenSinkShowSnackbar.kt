/*
 * Shows a snackbar built by snackbarManager.test from the typed text, stored in snackbarInfo so
 * closeKitchenSinkSnackbar can reach it.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager

internal suspend fun showKitchenSinkSnackbar(
    snackbarManager: SnackbarManager,
    snackbarText: MutableState<TextFieldValue>,
    defaultText: String,
    textOnlyChecked: MutableState<Boolean>,
    snackbarInfo: MutableState<SnackbarInfo?>,
) {
    var text: String = snackbarText.value.text
    // An empty field falls back to defaultText.
    if (text.length == 0) {
        text = defaultText
    }
    snackbarInfo.value = snackbarManager.test(text, textOnlyChecked.value)
    val info = snackbarInfo.value

    snackbarManager.showSnackbar(info!!)
    // Cleared once showSnackbar returns.
    snackbarInfo.value = null as SnackbarInfo?
}
