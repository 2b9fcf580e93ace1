/*
 * Runs startup work in a fixed order. The remote feed is preloaded from resources and local
 * installs are read, so the model can be built before the remote feed is updated. OS links, the
 * remote feed, a second local scan, settings migration, a last-started-version check and
 * output-file cleanup follow.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.feed.RemoteApplications
import com.jetbrains.toolbox.settings.SettingsManagerImpl
import com.jetbrains.toolbox.settings.StorageManagerImpl

internal suspend fun runStartupTasks(
    remotes: RemoteApplications,
    locals: LocalApplications,
    applicationManager: ApplicationManagerImpl,
    selfSettingsManager: SettingsManagerImpl,
    storageManager: StorageManagerImpl,
) {

    remotes.preloadFeedFromResources()
    locals.updateLocalFeed()

    applicationManager.updateModel(ModelUpdateReason.SCHEDULED_UPDATE)

    applicationManager.bulkUpdateOSLinks()
    remotes.updateRemoteFeed()

    // This is scanned again after the remote update because the first scan only fed the initial
    // model.
    locals.updateLocalFeed()

    selfSettingsManager.updateSettings { it.migrateSeparators() }

    storageManager.checkLastStartedVersion()

    Processes.cleanupOldStdOutputFiles()
}
