package com.jetbrains.toolbox.gateway.project

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.tools.ProjectStatus
import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The aggregator of the dummy gateway module (written from it: no part holds it). Its environment manager has no
 * environments, so no remote project has a status.
 */
internal class DummyRemoteProjectStatusAggregator : RemoteProjectStatusAggregator {
    override val statusPerProject: StateFlow<Map<ProjectId, ProjectStatus>> = MutableStateFlow(emptyMap())

    override fun statusPerProject(environmentId: DevEnvironmentId): StateFlow<Map<ProjectId, ProjectStatus>> = statusPerProject
}
