/*
 * Asks the application manager to schedule an applications-list refresh with the settings-changed
 * reason each time it is invoked; the I18n argument is ignored.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.manager.ApplicationManager
import name.kropp.kotlinx.gettext.I18n

internal class ApplicationsListRefreshOnSettingsChange(
  private val applicationManager: ApplicationManager,
) : suspend (I18n) -> Unit {

  override suspend fun invoke(i18n: I18n) {
    applicationManager.scheduleApplicationsListRefresh(reason = ModelUpdateReason.SETTINGS_CHANGED)
  }
}
