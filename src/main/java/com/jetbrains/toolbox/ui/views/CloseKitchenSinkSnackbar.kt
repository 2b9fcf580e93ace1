/*
 * Closes the snackbar currently held in the shared state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager

suspend fun closeKitchenSinkSnackbar(
    snackbarManager: SnackbarManager,
    snackbarInfo: MutableState<SnackbarInfo?>
) {
    // Requires a stored snackbar.
    snackbarManager.closeSnackbar(snackbarInfo.value!!)
}
