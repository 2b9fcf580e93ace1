package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.gateway.DevEnvironment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Narrows [source] to just the environments owned by the SSH plugin.
 */
class SshDevEnvironmentsFlow(
    private val source: Flow<List<DevEnvironment>>,
) : Flow<List<DevEnvironment>> {
    override suspend fun collect(collector: FlowCollector<List<DevEnvironment>>) {
        // Each upstream list yields exactly one emission; with no SSH entries an empty list is
        // still emitted.
        source.collect { all ->
            collector.emit(all.filter { it.pluginId.id == "ssh" })
        }
    }
}
