package com.jetbrains.toolbox.viewmodel.recents

import com.jetbrains.toolbox.project.LaunchMethodId
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.viewmodel.projects.SafeProjectLauncher
import kotlinx.coroutines.flow.StateFlow

/**
 * The recent projects of every environment, open ones first.
 */
interface RecentsViewModel {
    val state: StateFlow<RecentProjectsState>

    val currentlyOpening: StateFlow<List<ProjectId>>

    fun markHidden(id: ProjectId, value: Boolean)

    suspend fun launchProjectWithDefaultMethod(projectId: ProjectId): SafeProjectLauncher.Result

    fun setCustomLaunchMethod(projectId: ProjectId, launchMethodId: LaunchMethodId)
}
