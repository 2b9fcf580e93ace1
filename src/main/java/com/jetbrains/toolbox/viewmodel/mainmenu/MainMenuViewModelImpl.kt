package com.jetbrains.toolbox.viewmodel.mainmenu

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.gateway.DevEnvironmentManager

/**
 * The main menu's "Check for updates": a user-requested refresh of the applications list, which
 * looks for updates of the app and its tools.
 */
internal class MainMenuViewModelImpl(
  private val applicationsUpdater: ApplicationsRefresher,
  private val devEnvironmentManager: DevEnvironmentManager,
) : MainMenuViewModel {
  override suspend fun checkForUpdates() {
    applicationsUpdater.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST)
  }
}
