/*
 * Passes a self-settings change on to the dependent managers, then compares old and new settings
 * to pick which follow-up actions the application manager runs. The four managers are notified
 * first, unconditionally and in a fixed order, before any model update, auto-update or purge step.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.getApplicationInstallDirectory
import com.jetbrains.toolbox.projects.manager.LocalProjectsManagerImpl

suspend fun onSelfSettingsChange(
  settings: SelfSettings,
  oldSettings: SelfSettings,
  projectsManager: LocalProjectsManagerImpl,
  osIntegrationManager: OSIntegrationManagerImpl,
  selfSettingsManager: SettingsManagerImpl,
  statisticsManager: StatisticsManagerImpl,
  localFeed: LocalApplicationsFeed,
  locals: LocalApplications,
  applicationManager: ApplicationManagerImpl
) {
  // Argument order differs per listener: the projects manager takes (new, old), while the
  // statistics manager takes (old, new).
  projectsManager.onSettingsChange(settings, oldSettings)
  osIntegrationManager.onSettingsChange(selfSettingsManager)
  statisticsManager.onSettingsChange(oldSettings, settings)
  localFeed.onSettingsChange(selfSettingsManager, locals)

  // The model is rebuilt only when the install directory, ordering, shell-script toggle or UI
  // language changes; other edits skip it.
  if (getApplicationInstallDirectory(settings) != getApplicationInstallDirectory(oldSettings) ||
    settings.ordering != oldSettings.ordering || settings.shellScripts.enabled != oldSettings.shellScripts.enabled ||
    settings.ui.language != oldSettings.ui.language) {
    applicationManager.updateModel(ModelUpdateReason.SETTINGS_CHANGED)
  }

  if (settings.tools.updateAllAutomatically != oldSettings.tools.updateAllAutomatically) {
    applicationManager.setAutoUpdateAllTools(oldSettings.tools.updateAllAutomatically)
  }

  // Purges only when history moves away from 1, e.g. 1 to 3 purges, but 3 to 1 does not.
  if(oldSettings.channelHistory != settings.channelHistory && oldSettings.channelHistory == 1) {
    applicationManager.purgeOldVersions(true)
  }
}
