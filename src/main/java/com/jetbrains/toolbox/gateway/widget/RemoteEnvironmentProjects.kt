package com.jetbrains.toolbox.gateway.widget

import com.jetbrains.toolbox.gateway.DevEnvironmentId
import kotlinx.coroutines.flow.Flow

/**
 * Observes recent projects for remote-environment widgets.
 */
interface RemoteEnvironmentProjects {
    /**
     * Observe recent projects for the environment selected by [id].
     */
    fun observeProjects(id: DevEnvironmentId): Flow<List<RemoteEnvironmentProjectRow>>
}
