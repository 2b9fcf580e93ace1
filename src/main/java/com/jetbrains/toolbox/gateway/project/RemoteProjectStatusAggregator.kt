package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.StateFlow

/**
 * The status of remote projects (open, closed, ...), reported by the environments that hold them.
 */
interface RemoteProjectStatusAggregator {
    /** The projects of every environment. */
    val statusPerProject: StateFlow<Map<ProjectId, ProjectStatus>>

    /** The projects of the environment [environmentId]. */
    fun statusPerProject(environmentId: DevEnvironmentId): StateFlow<Map<ProjectId, ProjectStatus>>
}
