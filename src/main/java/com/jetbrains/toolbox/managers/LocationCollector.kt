package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor

import kotlinx.coroutines.flow.FlowCollector

/**
 * Forwards each descriptor's tools location, one emission per incoming descriptor.
 */
internal class LocationCollector(private val c: FlowCollector<Collection<*>>) : FlowCollector<EnvironmentDescriptor> {
    override suspend fun emit(value: EnvironmentDescriptor) {
        c.emit(value.tools.location)
    }

}
