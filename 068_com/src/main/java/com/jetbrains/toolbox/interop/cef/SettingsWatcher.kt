/*
 * Keeps several subsystems in step with the settings flow. For each change that onChange reports,
 * the projects, OS integration, statistics and local feed handlers are called in a fixed order.
 * After that, application-level actions run only for the fields that actually differ between the
 * old and new settings.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.getApplicationInstallDirectory
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import com.jetbrains.toolbox.util.onChange

class SettingsWatcher(private val selfSettingsManager: SettingsManagerImpl,
                      private val projectsManager: ProjectsManagerImpl,
                      private val osIntegrationManager: OSIntegrationManagerImpl,
                      private val statisticsManager: StatisticsManagerImpl,
                      private val localFeed: LocalApplicationsFeed,
                      private val locals: LocalApplications,
                      private val applicationManager: ApplicationManagerImpl) {
  suspend fun watch() {
    val settingsFlow = selfSettingsManager.settings
    onChange(settingsFlow) { old, new ->
      projectsManager.onSettingsChange(old, new)
      // These two handlers receive the manager itself rather than the snapshots, so they read the
      // current settings from it.
      osIntegrationManager.onSettingsChange(selfSettingsManager)
      // The argument order here is reversed compared with projectsManager: new comes first, then
      // old.
      statisticsManager.onSettingsChange(new, old)
      localFeed.onSettingsChange(selfSettingsManager, locals)
      // A different install directory, ordering, shell-script toggle or UI language changes the
      // applications list. Several of these in one update still schedule only one refresh.
      if (getApplicationInstallDirectory(old) != getApplicationInstallDirectory(new) ||
        old.ordering != new.ordering || old.shellScripts.enabled != new.shellScripts.enabled || old.ui.language != new.ui.language) {
        applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.SETTINGS_CHANGED)
      }
      if (old.tools.updateAllAutomatically != new.tools.updateAllAutomatically) {
        applicationManager.setAutoUpdateAllTools(new.tools.updateAllAutomatically)
      }
      // Purging runs only on a change into channelHistory 1, for example from 3 to 1. Staying at 1
      // or moving away from it does nothing.
      if (new.channelHistory != old.channelHistory && new.channelHistory == 1) {
        applicationManager.purgeOldVersions(true)
      }
    }
  }
}
