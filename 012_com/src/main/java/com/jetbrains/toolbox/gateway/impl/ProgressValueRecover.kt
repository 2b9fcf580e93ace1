package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressNotFoundException
import com.jetbrains.toolbox.common.isFatal
import kotlinx.coroutines.flow.FlowCollector

// Once the remote progress is gone, report zero progress instead of failing.
internal class ProgressValueRecover : suspend FlowCollector<Float>.(Throwable) -> Unit {

    /**
     * All errors except a non-fatal not-found are rethrown; 0f becomes the flow's final value.
     */
    override suspend fun invoke(collector: FlowCollector<Float>, e: Throwable) {
        if (e !is NetworkProgressNotFoundException) throw e
        if (e.isFatal()) throw e

        collector.emit(0f)
    }
}
