package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.flow.FlowCollector

/**
 * A custom implementation of a [FlowCollector] that will collect only [EnvironmentDescriptor.Tools]
 * of an [EnvironmentDescriptor]. All [EnvironmentDescriptor.Tools] will be emitted
 * to the threshold [FlowCollector]
 * @property collector A [FlowCollector] to which the [EnvironmentDescriptor.Tools] will be emitted.
 */
class ToolsCollector(
    private val collector: FlowCollector<EnvironmentDescriptor.Tools>
) : FlowCollector<EnvironmentDescriptor> {

    /**
     * A method that emits to the threshold collector only the [EnvironmentDescriptor.Tools]
     * from an [EnvironmentDescriptor]. This is suspending method that should be called from
     * a coroutine or from another suspending function
     * @param value An entity that contains [EnvironmentDescriptor.Tools]
     * that will be emitted to the threshold [FlowCollector]
     */
    override suspend fun emit(value: EnvironmentDescriptor) {
        // Without buffering downstream, this call suspends until the downstream collector has
        // handled the Tools value, so a slow handler also slows the descriptor source.
        collector.emit(value.tools)
    }
}
