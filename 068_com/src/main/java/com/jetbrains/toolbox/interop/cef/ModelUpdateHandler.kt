/*
 * On each model update, passes the holder's current model to every project source and its local
 * entries to the projects manager, then launches two coroutines in the application manager's scope
 * for disk-usage work chosen by the reason. The launched jobs are not awaited, so they may finish
 * after invoke returns.
 */
package com.jetbrains.toolbox.interop.cef

import com.jetbrains.toolbox.ApplicationDiskUsageImpl
import com.jetbrains.toolbox.ApplicationManagerImpl
import com.jetbrains.toolbox.ApplicationManagerModelHolderImpl
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.integration.OSIntegrationManagerImpl
import com.jetbrains.toolbox.project.ProjectSource
import com.jetbrains.toolbox.projects.manager.LocalProjectsManagerImpl

import kotlinx.coroutines.launch

internal class ModelUpdateHandler(
    private val projectSources: List<ProjectSource>,
    private val modelHolder:ApplicationManagerModelHolderImpl,
    private val projectsManager:LocalProjectsManagerImpl,
    private val applicationManager: ApplicationManagerImpl,
    private val diskUsage:ApplicationDiskUsageImpl,
    private val osIntegrationManager: OSIntegrationManagerImpl
) {

    suspend operator fun invoke(reason: ModelUpdateReason) {
        projectSources.forEach {
            it.setModel(modelHolder.model)
        }
        projectsManager.setLocalDominatingItems(modelHolder.model.localEntries)

        // Size is recalculated only for LOCAL_FEED_UPDATED; any other reason still launches a
        // coroutine that does nothing.
        applicationManager.launch {
            if(reason == ModelUpdateReason.LOCAL_FEED_UPDATED){
                diskUsage.recalculateSize(modelHolder.model.localEntries)
            }
        }
        // Leftover size is refreshed on local or remote feed updates and is given the whole model,
        // not only its local entries.
        applicationManager.launch {
            if(reason == ModelUpdateReason.LOCAL_FEED_UPDATED ||
                reason == ModelUpdateReason.REMOTE_FEED_UPDATED) {
                diskUsage.updateIDELeftoverSize(modelHolder.model, osIntegrationManager)
            }
        }
    }
}
