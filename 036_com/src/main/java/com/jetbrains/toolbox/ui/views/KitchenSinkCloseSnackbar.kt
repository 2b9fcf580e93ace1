/*
 * Closes the snackbar currently stored in snackbarInfo; the `!!` throws if no snackbar is stored.
 */
package com.jetbrains.toolbox.ui.views

import androidx.compose.runtime.MutableState
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.manager.SnackbarManager

internal suspend fun closeKitchenSinkSnackbar(
    snackbarManager: SnackbarManager,
    snackbarInfo: MutableState<SnackbarInfo?>,
) {
    val info = snackbarInfo.value
    snackbarManager.closeSnackbar(info!!)
}
