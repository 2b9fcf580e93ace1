/*
 * Converts each incoming map of freshness DTOs, keyed by application type, into a map of
 * FreshnessPeriod values through DtoMappers. It keeps the same keys and emits one map downstream
 * per input.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.tools.dto.FreshnessPeriodDto
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.utils.DtoMappers
import com.jetbrains.toolbox.tools.model.FreshnessPeriod
import kotlinx.coroutines.flow.FlowCollector

internal class ToolFreshnessMapCollector(
    private val collector: FlowCollector<Map<ApplicationType, FreshnessPeriod>>
) : FlowCollector<Map<ApplicationType, FreshnessPeriodDto>> {
    override suspend fun emit(value: Map<ApplicationType, FreshnessPeriodDto>) {
        collector.emit(
            value.mapValues { with(DtoMappers) { it.value.toFreshnessPeriod() } }
        )
    }
}
