/*
 * Waits for an action to finish, then shows any error it left in an update-error snackbar and may
 * schedule an applications list refresh as a user request.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.SnackbarInfo

import com.jetbrains.toolbox.ui.SnackbarManagerImpl

class SnackbarErrorFlow(
    private val progress: ActionProgress,
    private val snackbarManager: SnackbarManagerImpl,
    private val applicationManager: ApplicationManagerImpl
) {
    suspend fun run() {
        // The state is read only after awaitFinish, so the error belongs to the finished action.
        progress.awaitFinish()
        val error = progress.state.value.error
        // A null or empty error means nothing to report.
        if (error.isNullOrEmpty()) return

        // Refresh the applications list only when the snackbar reports a positive result
        val wasShown = snackbarManager.showSnackbar(SnackbarInfo.updateError(error))
        // Both false and null skip the refresh.
        if (wasShown == true) {
            applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
        }
    }
}
