/*
 * Turns an upstream flow of maps of tool processes into a flow of sets of their values by wrapping
 * each downstream collector.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SpecialToolProcessesFlow(
    private val upstream: Flow<Map<*, ToolProcessImpl>>,
) : Flow<Set<ToolProcessImpl>> {

    override suspend fun collect(collector: FlowCollector<Set<ToolProcessImpl>>) = upstream.collect(
        SpecialToolProcessesFlowCollector(collector)
    )
}
