/*
 * Waits for each progress from the progress manager to finish, then shows any error it ended with
 * as an update-error snackbar; if showSnackbar returns true, an application list refresh is
 * scheduled as a user request.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.ui.SnackbarManagerImpl
import kotlinx.coroutines.launch

suspend fun collectProgressErrors(
    progressManager: ProgressManager,
    uiGlobalState: UIGlobalState,
    snackbarManager: SnackbarManagerImpl,
    applicationManager: ApplicationManagerImpl
) {
    progressManager.progresses.collect { progress ->
        uiGlobalState.launch {
            progress.awaitFinish()
            // A null or empty error ends this coroutine without showing anything.
            val error = progress.state.value.error.takeIf { it.isNullOrEmpty() == false } ?: return@launch
            val info = SnackbarInfo.updateError(error)
            if (snackbarManager.showSnackbar(info) == true) {
                applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
            }
        }
    }
}
