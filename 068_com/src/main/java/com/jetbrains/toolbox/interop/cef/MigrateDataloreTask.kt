/*
 * Exposes the service manager's Datalore migration as an internal suspend function that takes the
 * application manager, local applications, snackbar manager and UI global state.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.manager.ServiceManager
import com.jetbrains.toolbox.services.migrateDatalore
import com.jetbrains.toolbox.ui.SnackbarManagerImpl

internal suspend fun migrateDataloreTask(
  serviceManager: ServiceManager,
  applicationManager: ApplicationManagerImpl,
  localApplications: LocalApplications,
  snackbarManager: SnackbarManagerImpl,
  uiGlobalState: UIGlobalState
) {
  // The arguments are passed through unchanged, and the caller stays suspended until the migration
  // returns.
  serviceManager.migrateDatalore(applicationManager, localApplications, snackbarManager, uiGlobalState)
}
