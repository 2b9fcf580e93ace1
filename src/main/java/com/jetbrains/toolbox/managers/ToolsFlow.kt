package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A custom implementation of [Flow], that will emit a [Flow] of [EnvironmentDescriptor]
 * only as [EnvironmentDescriptor.Tools]
 * @property source A [Flow] of [EnvironmentDescriptor].
 */
class ToolsFlow(
    private val source: Flow<EnvironmentDescriptor>
) : Flow<EnvironmentDescriptor.Tools> {

    /**
     * A method that will collect only the [EnvironmentDescriptor.Tools] of an [EnvironmentDescriptor]
     * and will emit them to the provided [FlowCollector]
     * @param collector A [FlowCollector] that will collect the [EnvironmentDescriptor.Tools]
     */
    override suspend fun collect(collector: FlowCollector<EnvironmentDescriptor.Tools>) {
        // Tools values are emitted from inside the source's collection, so they keep the source's
        // order and coroutine context, exactly one per descriptor.
        source.collect(ToolsCollector(collector))
    }
}
