/*
 * Forwards the tools location of each environment descriptor to a collector typed for collections
 * of any element type.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor

import kotlinx.coroutines.flow.FlowCollector

internal class LocationCollector(private val collector: FlowCollector<Collection<*>>) : FlowCollector<EnvironmentDescriptor> {
    override suspend fun emit(value: EnvironmentDescriptor) {
        collector.emit(value.tools.location)
    }

}
