/*
 * Wraps a flow of mixed status lists so that each collection routes the upstream through
 * IntelliJStatusCollector, and collectors receive only the IntelliJ statuses.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class IntelliJStatusFlow(private val upstream: Flow<List<ToolRemoteDevStatus>>) :
    Flow<List<ToolRemoteDevStatus.IntelliJ>> {
    override suspend fun collect(collector: FlowCollector<List<ToolRemoteDevStatus.IntelliJ>>) =
        upstream.collect(IntelliJStatusCollector(collector))
}
