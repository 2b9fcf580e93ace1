/*
 * Exposes a flow of maps that pair each project id with an indexing action.
 */
package com.jetbrains.toolbox.project

import com.jetbrains.toolbox.tools.model.ProjectId
import kotlinx.coroutines.flow.Flow

interface ProjectIndexingService {
    val actionsPerProject: Flow<Map<ProjectId, ProjectIndexingAction>>
}
