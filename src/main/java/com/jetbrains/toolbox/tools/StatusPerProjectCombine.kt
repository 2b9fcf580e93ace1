/*
 * Merges the states of several tool processes into one map from project to status, rebuilt
 * whenever any state changes. A project shared by processes gets the lowest status by
 * ProjectStatus ordering.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcessState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combineTransform

class StatusPerProjectCombine(
    private val flowArray: Array<Flow<ToolProcessState>>
) : Flow<Map<ProjectId, ProjectStatus>> {

    override suspend fun collect(collector: FlowCollector<Map<ProjectId, ProjectStatus>>) {
        // Emits only after every process flow has produced a value, then rebuilds the map from the
        // latest states.
        combineTransform(flowArray.asList()) { array ->
            val statuses = array.fold(emptyMap<ProjectId, ProjectStatus>()) { acc, state ->
                val projectIds = (state as? ToolProcessState.HasProjects)?.projects ?: emptyList()
                // A state that is not HasProjects contributes no entries.
                val status = state.toProjectStatus()
                projectIds.fold(acc) { result, projectId ->
                    val current = result[projectId]
                    // Example: process A lists p1, and process B lists p1 and p2. p1 gets minOf
                    // the two statuses, and p2 gets B's status.
                    val newStatus = if (current == null) status else minOf(current, status)
                    result + (projectId to newStatus)
                }
            }
            emit(statuses)
        }.collect(collector)
    }
}
