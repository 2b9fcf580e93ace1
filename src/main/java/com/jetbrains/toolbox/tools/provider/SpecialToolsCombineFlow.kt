package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.ToolWithVersions
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll

/**
 * Combines the latest tool lists of all given flows into a single list.
 */
internal class SpecialToolsCombineFlow(
    private val flows: Array<out Flow<List<ToolWithVersions>>>,
) : Flow<List<ToolWithVersions>> {
    override suspend fun collect(collector: FlowCollector<List<ToolWithVersions>>) {
        // Emits only after every flow has emitted once, then again on each change; an empty array
        // emits nothing.
        collector.emitAll(
            combine(*flows) { lists -> lists.toList().flatten() }
        )
    }
}
