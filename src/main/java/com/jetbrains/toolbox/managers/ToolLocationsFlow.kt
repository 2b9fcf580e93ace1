package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * A custom implementation of [Flow] that emits only the tool locations
 * of each [EnvironmentDescriptor] emitted by the source.
 * @property source A [Flow] of environment descriptors.
 */
class ToolLocationsFlow(
    private val source: Flow<EnvironmentDescriptor>
) : Flow<Collection<EnvironmentDescriptor.ToolLocation>> {

    /**
     * A method that will collect only the tool locations of each [EnvironmentDescriptor]
     * and will emit them to the provided [FlowCollector].
     * @param collector A [FlowCollector] that will collect the tool locations
     */
    override suspend fun collect(collector: FlowCollector<Collection<EnvironmentDescriptor.ToolLocation>>) {
        // Each call to collect collects the source again, so two collectors of this flow trigger
        // two separate collections of the descriptor source.
        source.collect(ToolLocationsCollector(collector))
    }
}
