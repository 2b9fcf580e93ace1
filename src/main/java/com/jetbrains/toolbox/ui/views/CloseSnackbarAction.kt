/*
 * Closes the snackbar held in the shared state.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager

suspend fun closeSnackbarAction(
    snackbarManager: SnackbarManager,
    snackbarInfo: MutableState<SnackbarInfo?>,
) {
    // The !! throws if the state is null.
    snackbarManager.closeSnackbar(snackbarInfo.value!!)
}
