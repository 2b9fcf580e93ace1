/*
 * Forwards each upstream map downstream as the set of its values, so equal processes stored under
 * several keys appear once.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl
import kotlinx.coroutines.flow.FlowCollector

internal class SpecialToolProcessesFlowCollector(
    private val downstream: FlowCollector<Set<ToolProcessImpl>>,
) : FlowCollector<Map<*, ToolProcessImpl>> {

    override suspend fun emit(value: Map<*, ToolProcessImpl>) = downstream.emit(value.values.toSet())
}
