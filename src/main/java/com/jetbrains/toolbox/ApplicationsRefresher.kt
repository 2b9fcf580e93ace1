/*
 * Declares what the manager delegates to: scheduling a list refresh for a reason, and exposing
 * update-check, refresh-status and in-progress state as flows.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus
import kotlinx.coroutines.flow.StateFlow

interface ApplicationsRefresher {
  suspend fun scheduleApplicationsListRefresh(reason: ModelUpdateReason)

  val checkingForUpdates: StateFlow<CheckingForUpdatesStatus>

  val status: StateFlow<ApplicationsRefreshStatus>

  val isRefreshing: StateFlow<Boolean>
}
