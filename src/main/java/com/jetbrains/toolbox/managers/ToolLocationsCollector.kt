package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.flow.FlowCollector

/**
 * A custom implementation of [FlowCollector] that receives [EnvironmentDescriptor]
 * and emits the tool locations of a given descriptor.
 * @property collector The [FlowCollector] to which the tool locations will be emitted.
 */
class ToolLocationsCollector(
    private val collector: FlowCollector<Collection<EnvironmentDescriptor.ToolLocation>>
) : FlowCollector<EnvironmentDescriptor> {

    /**
     * A method that emits only the tool locations of a given descriptor
     * to the threshold collector. This is suspending function that should be called from a coroutine
     * or from another suspending function.
     */
    override suspend fun emit(value: EnvironmentDescriptor) {
        // Every descriptor yields one emission, even when its location collection is empty or
        // equal to the previous one; nothing is filtered or deduplicated here.
        collector.emit(value.tools.location)
    }
}
