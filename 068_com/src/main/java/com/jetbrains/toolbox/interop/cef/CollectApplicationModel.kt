/*
 * Pushes one application model snapshot, in a fixed order, into the projects manager, the
 * update-count notification, and the disk-usage and OS-integration updaters.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ApplicationManagerModel
import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.projects.manager.ProjectsManagerImpl

import kotlinx.coroutines.coroutineScope

internal suspend fun collectApplicationModel(
    projectsManager: ProjectsManagerImpl,
    notifications: Notifications,
    applicationManager: ApplicationManagerImpl,
    diskUsage: ApplicationDiskUsageImpl,
    osIntegrationManager: OSIntegrationManagerImpl,
    model: ApplicationManagerModel
) {
    projectsManager.setLocalDominatingItems(model.localEntries)
    notifications.setUpdatesCount(applicationManager.updatesCount)
    // Each coroutineScope waits for every child coroutine launched inside it, so the disk-usage
    // update finishes before the OS-integration update begins.
    coroutineScope { updateDiskUsage(diskUsage, model) }
    coroutineScope { updateOsIntegration(diskUsage, model, osIntegrationManager) }
}
