package com.jetbrains.toolbox.gateway.ssh

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each upstream number to whether it is positive.
internal class ToolboxSshPromptHandlerImplSpecialMap<T>(
    private val upstream: Flow<T>,
) : Flow<Boolean> {
    /**
     * Each collection subscribes to upstream anew; a non-Number element throws ClassCastException
     * during collection.
     */
    override suspend fun collect(collector: FlowCollector<Boolean>) =
        upstream.collect(ToolboxSshPromptHandlerImplSpecialMapCollector(collector))
}
