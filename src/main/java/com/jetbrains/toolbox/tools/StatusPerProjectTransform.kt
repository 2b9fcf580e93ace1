/*
 * Turns a set of processes into a per-project status flow and forwards it to the current
 * collector.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ProjectId
import com.jetbrains.toolbox.tools.model.ToolProcess

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flowOf

private suspend fun FlowCollector<Map<ProjectId, ProjectStatus>>.statusPerProjectTransform(
    processes: Set<ToolProcess>
) {
    // combineTransform over no flows would emit nothing, so an empty set emits one empty map
    // instead.
    val flow: Flow<Map<ProjectId, ProjectStatus>> = if (processes.isEmpty()) flowOf(emptyMap()) else {
        StatusPerProjectCombine(processes.map { it.state }.toTypedArray())
    }
    emitAll(flow)
}
