/*
 * Runs a startup sequence that seeds and refreshes the application feeds, then checks the stored
 * version, refreshes projects and removes old output files.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.LocalApplications
import com.jetbrains.toolbox.interop.Processes
import com.jetbrains.toolbox.feed.RemoteApplications
import com.jetbrains.toolbox.settings.StorageManagerImpl
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManagerImpl
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CreateToolboxServices6(private val enterpriseConfigManager: EnterpriseConfigManagerImpl,private val remotes: RemoteApplications,private val locals: LocalApplications, private val applicationManager: ApplicationManagerImpl,private val storageManager: StorageManagerImpl,private val projectsManager: ProjectsManagerImpl) {

  suspend operator fun invoke(scope: CoroutineScope) {
    // The bundled feed is preloaded only when no enterprise config value is present.
    if (enterpriseConfigManager.solidConfig.value == null) {
      remotes.preloadFeedFromResources()
    }


    locals.updateLocalFeed()

    (applicationManager as CoroutineScope).launch {
      // This runs in the application manager's scope, so invoke does not wait for it, and OS links
      // are updated only after initial local detection finishes.
      locals.awaitInitialDetection()
      applicationManager.bulkUpdateOSLinks()
    }


    remotes.updateRemoteFeed()
    // The local feed is updated a second time, after the remote feed update.
    locals.updateLocalFeed()


    storageManager.checkLastStartedVersion()

    projectsManager.refresh()

    Processes.cleanupOldStdOutputFiles()
  }
}
