/*
 * Feeds each emitted progress from the progress manager into a collector built from the UI state,
 * snackbar manager and application manager.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ProgressManager
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.ui.SnackbarManagerImpl

class ProgressesObserver(private val progressManager: ProgressManager,
                         private val uiGlobalState: UIGlobalState,
                         private val snackbarManager: SnackbarManagerImpl,
                         private val applicationManager: ApplicationManagerImpl) {

    suspend fun run() {
        // One collector is created per run call and handles every emission, so run suspends for as
        // long as the flow is collected.
        progressManager.progresses.collect(progressCollector(uiGlobalState, snackbarManager, applicationManager))
    }
}
