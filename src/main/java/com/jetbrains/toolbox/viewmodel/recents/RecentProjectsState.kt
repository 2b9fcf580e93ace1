/*
 * Holds the recent-projects screen state as two lists, active and closed. Each entry implements
 * ProjectViewState and adds its environment details and a list of actions. The actions form a
 * sealed set, so a when over them can be exhaustive.
 */
package com.jetbrains.toolbox.viewmodel.recents

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.platform.image.internal.Image
import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.viewmodel.projects.LaunchMethodViewState
import com.jetbrains.toolbox.viewmodel.projects.ProjectIconData
import com.jetbrains.toolbox.viewmodel.projects.ProjectViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import okio.Path

data class RecentProjectsState(val active: List<Project>, val closed: List<Project>) {
    /**
     * Computed once when the state is built, so copy() with new lists computes it again; it is
     * false only when both lists are empty.
     */
    val hasProjects = active.isNotEmpty() || closed.isNotEmpty()

    data class Project(
        val projectId: ProjectId,
        override val name: String,
        override val location: String,
        override val deleted: Boolean,
        val environmentName: String?,
        val environmentIcon: Image?,
        override val iconData: ProjectIconData,
        override val status: ProjectStatus,
        val active: Boolean,
        val actions: List<Action>,
        override val launchMethods: List<LaunchMethodViewState>,
        override val toolDescription: InstalledToolViewState.ToolDescriptionViewState?
    ) : ProjectViewState {
        sealed interface Action {
            data object Hide : Action
            /**
             * Carries the path to open, so handling this action needs nothing else from the
             * project.
             */
            data class OpenInFileManager(val path: Path) : Action
            data class GoToEnvironment(val id: DevEnvironmentId, val name: String) : Action
        }
    }
}
