/*
 * Runs the startup sequence: it optionally seeds the remote feed from resources, refreshes the
 * local feed, builds the model, then refreshes the remote and local feeds before the housekeeping
 * steps.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.feed.RemoteApplications
import com.jetbrains.toolbox.settings.StorageManagerImpl
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

suspend fun runStartupTasks(
  enterpriseConfigManager: EnterpriseConfigManagerImpl,
  remotes: RemoteApplications,
  locals: LocalApplications,
  applicationManager: ApplicationManagerImpl,
  storageManager: StorageManagerImpl
) {
  // The resource preload happens only when no enterprise config is present.
  if (enterpriseConfigManager.solidConfig.value == null) {
    remotes.preloadFeedFromResources()
  }

  locals.updateLocalFeed()

  applicationManager.updateModel(ModelUpdateReason.SCHEDULED_UPDATE)

  // Fire-and-forget on the IO dispatcher; it is not awaited, so it can overlap the feed updates
  // below.
  GlobalScope.launch(Dispatchers.IO) {
    bulkUpdateOsLinks(applicationManager)
  }

  remotes.updateRemoteFeed()
  locals.updateLocalFeed()

  storageManager.checkLastStartedVersion()

  Processes.cleanupOldStdOutputFiles()
}
