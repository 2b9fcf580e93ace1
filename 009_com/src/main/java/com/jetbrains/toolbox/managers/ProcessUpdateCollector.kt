/*
 * Forwards each detected tool update emitted into this collector to the manager's processUpdate,
 * one update at a time in emission order.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.provider.DetectedToolUpdate

import kotlinx.coroutines.flow.FlowCollector

private class ProcessUpdateCollector(private val manager: ToolManagerImpl) : FlowCollector<DetectedToolUpdate> {
    override suspend fun emit(value: DetectedToolUpdate) {
        manager.processUpdate(value)
    }
}
