package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.ProjectViewManager
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.viewmodel.projects.ProjectListViewModel
import com.jetbrains.toolbox.viewmodel.recents.RecentsViewModel
import kotlinx.coroutines.CoroutineScope

/**
 * One project view manager over two: local projects and recents from the local one, an environment's projects from
 * the one for environments.
 */
class ProjectViewManagerAdapter(
    private val localProjectViewManager: ProjectViewManager,
    private val environmentProjectsViewManager: ProjectViewManager,
) : ProjectViewManager {
    override fun localProjectList(): ProjectListViewModel = localProjectViewManager.localProjectList()

    override fun remoteProjectList(devEnvironmentId: DevEnvironmentId): ProjectListViewModel =
        environmentProjectsViewManager.remoteProjectList(devEnvironmentId)

    override fun recentProjects(uiCoroutineScope: CoroutineScope): RecentsViewModel =
        localProjectViewManager.recentProjects(uiCoroutineScope)
}
