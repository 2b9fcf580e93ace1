/*
 * Reacts to a change of the app's own settings by passing the old and new SelfSettings to the
 * managers in one block on WorkerThread. Projects, OS integration, statistics and the local feed
 * are notified every time. Rebuilding the model, toggling auto-update and purging old versions
 * happen only when the specific fields each one depends on differ.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.LocalApplicationsFeed
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.ProjectsManagerImpl
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.StatisticsManagerImpl
import com.jetbrains.toolbox.WorkerThread
import com.jetbrains.toolbox.applicationInstallDirectory
import com.jetbrains.toolbox.settings.SelfSettings

import kotlin.Pair

internal fun handleSettingsChange(
    projectsManager: ProjectsManagerImpl,
    osIntegrationManager: OSIntegrationManagerImpl,
    selfSettingsManager: SettingsManagerImpl,
    statisticsManager: StatisticsManagerImpl,
    localFeed: LocalApplicationsFeed,
    locals: LocalApplications,
    applicationManager: ApplicationManagerImpl,
    settings: Pair<SelfSettings, SelfSettings>,
) {
    val (oldSettings, newSettings) = settings
    // The whole sequence runs as one block on WorkerThread, so the managers are called in the
    // order written below.
    WorkerThread.runInThread {

        projectsManager.onSettingsChange(oldSettings, newSettings)
        osIntegrationManager.onSettingsChange(selfSettingsManager)
        statisticsManager.onSettingsChange(newSettings, oldSettings)
        localFeed.onSettingsChange(selfSettingsManager, locals)

        // One model rebuild covers any mix of these four fields. For example, changing only the UI
        // language still triggers a SETTINGS_CHANGED update, while a change limited to other
        // fields does not.
        if (oldSettings.applicationInstallDirectory != newSettings.applicationInstallDirectory ||
            oldSettings.ordering != newSettings.ordering ||
            oldSettings.shellScripts.enabled != newSettings.shellScripts.enabled ||
            oldSettings.ui.language != newSettings.ui.language
        ) {
            applicationManager.updateModel(ModelUpdateReason.SETTINGS_CHANGED)
        }

        // Only a flip of the flag is forwarded, with the new value, so saving unrelated settings
        // does not reapply it.
        if (oldSettings.tools.updateAllAutomatically != newSettings.tools.updateAllAutomatically) {
            applicationManager.setAutoUpdateAllTools(newSettings.tools.updateAllAutomatically)
        }

        // Purge old versions only when the channel history has just been changed to 1
        if (newSettings.channelHistory != oldSettings.channelHistory && newSettings.channelHistory == 1) {
            applicationManager.purgeOldVersions(true)
        }
    }
}
