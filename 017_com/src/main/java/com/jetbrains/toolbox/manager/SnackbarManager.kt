/*
 * Declares a suspending contract for showing a snackbar from a SnackbarInfo, which returns a
 * Boolean result.
 */
package com.jetbrains.toolbox.manager

import com.jetbrains.toolbox.SnackbarInfo

interface SnackbarManager {
    suspend fun showSnackbar(info: SnackbarInfo): Boolean
}
