/*
 * Emits the values collection of each incoming map downstream, discarding its keys.
 */
package com.jetbrains.toolbox.jbclient

import kotlinx.coroutines.flow.FlowCollector

class ValuesMappingCollector(
    private val downstream: FlowCollector<Collection<*>>
) : FlowCollector<Map<*, *>> {
    override suspend fun emit(value: Map<*, *>) = downstream.emit(value.values)
}
