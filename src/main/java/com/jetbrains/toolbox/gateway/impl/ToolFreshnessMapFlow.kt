/*
 * Wraps a flow of freshness-DTO maps so that collecting it runs the source through a new
 * ToolFreshnessMapCollector, which yields one converted map with the same keys for each emission.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessPeriodDto
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ToolFreshnessMapFlow(
    private val source: Flow<Map<ApplicationType, FreshnessPeriodDto>>
) : Flow<Map<ApplicationType, FreshnessPeriod>> {

    override suspend fun collect(collector: FlowCollector<Map<ApplicationType, FreshnessPeriod>>) {
        source.collect(ToolFreshnessMapCollector(collector))
    }

}
