/*
 * Keeps the projects manager, notifications and updaters in step with the application model. It
 * re-runs collectApplicationModel for each model the holder's flow emits.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ApplicationManagerModelHolderImpl
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl

import kotlinx.coroutines.flow.collectLatest

internal suspend fun observeModelHolder(
    modelHolder: ApplicationManagerModelHolderImpl,
    projectsManager: ProjectsManagerImpl,
    notifications: Notifications,
    applicationManager: ApplicationManagerImpl,
    diskUsage: ApplicationDiskUsageImpl,
    osIntegrationManager: OSIntegrationManagerImpl
) {
    // collectLatest cancels an unfinished collection when a newer model arrives, so only the
    // latest model's updates run to completion.
    modelHolder.model.collectLatest { model ->
        collectApplicationModel(projectsManager, notifications, applicationManager, diskUsage, osIntegrationManager, model)
    }
}
