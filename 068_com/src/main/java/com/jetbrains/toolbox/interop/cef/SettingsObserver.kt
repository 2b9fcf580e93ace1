/*
 * Forwards each settings change, as previous and current snapshots, to the project, OS
 * integration, statistics and local feed managers, then triggers application-manager work only for
 * the specific fields that differ.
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
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.observeSettings(
    selfSettingsManager: SettingsManagerImpl,
    projectsManager: ProjectsManagerImpl,
    osIntegrationManager: OSIntegrationManagerImpl,
    statisticsManager: StatisticsManagerImpl,
    localFeed: LocalApplicationsFeed,
    locals: LocalApplications,
    applicationManager: ApplicationManagerImpl
) {
    // The four manager notifications run on every change, before any of the conditional
    // application-manager calls below.
    selfSettingsManager.settings.onChange { previous, current ->
        projectsManager.onSettingsChange(previous, current)
        osIntegrationManager.onSettingsChange(selfSettingsManager)
        statisticsManager.onSettingsChange(current, previous)
        localFeed.onSettingsChange(selfSettingsManager, locals)
        // A list refresh is scheduled only when the install directory, ordering, shell-script
        // enablement or UI language differs; changing only the auto-update flag skips it.
        if (getApplicationInstallDirectory(previous) != getApplicationInstallDirectory(current) || previous.ordering != current.ordering || previous.shellScripts.enabled != current.shellScripts.enabled || previous.ui.language != current.ui.language) {
            applicationManager.scheduleApplicationsListRefresh(ModelUpdateReason.SETTINGS_CHANGED)
        }
        if (previous.tools.updateAllAutomatically != current.tools.updateAllAutomatically) {
            applicationManager.setAutoUpdateAllTools(current.tools.updateAllAutomatically)
        }
        // Purging happens only on a transition to 1: changing from 3 to 1 purges, while changing
        // from 1 to 2 does not.
        if (current.channelHistory != previous.channelHistory && current.channelHistory == 1) {
            applicationManager.purgeOldVersions(true)
        }
    }
}
