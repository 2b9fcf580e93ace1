package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Implementation of [FlowCollector] that forwards every emitted value to a [ProducerScope].
 */
private class InstalledToolsCollector(private val producerScope: ProducerScope<DisplayedInstalledTools>) :
    FlowCollector<DisplayedInstalledTools.Tools> {
    /**
     * send suspends while the channel buffer is full, so upstream combining waits for the consumer
     * instead of dropping values.
     */
    override suspend fun emit(value: DisplayedInstalledTools.Tools) {
        producerScope.send(value)
    }
}
