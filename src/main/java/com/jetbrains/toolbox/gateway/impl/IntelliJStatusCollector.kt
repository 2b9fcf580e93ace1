/*
 * Adapts a collector of IntelliJ statuses to accept mixed status lists: each incoming list is
 * narrowed to its IntelliJ entries and forwarded, even when nothing remains.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.tools.model.ToolRemoteDevStatus
import kotlinx.coroutines.flow.FlowCollector

internal class IntelliJStatusCollector(
    private val collector: FlowCollector<List<ToolRemoteDevStatus.IntelliJ>>
) : FlowCollector<List<ToolRemoteDevStatus>> {
    override suspend fun emit(value: List<ToolRemoteDevStatus>) {
        collector.emit(
            value.filterIsInstance<ToolRemoteDevStatus.IntelliJ>()
        )
    }
}
