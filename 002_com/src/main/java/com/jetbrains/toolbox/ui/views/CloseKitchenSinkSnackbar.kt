/*
 * Closes the snackbar held in the shared state; if that state is null, the non-null assertion
 * throws.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager

suspend fun closeKitchenSinkSnackbar(
        snackbarManager: SnackbarManager,
        snackbarInfo: MutableState<SnackbarInfo?>
) {
    snackbarManager.closeSnackbar(snackbarInfo.value!!)
}
