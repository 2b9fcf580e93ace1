/*
 * Merges an array of environment-list flows into one flow, re-emitting a merged list whenever any
 * source emits, via the coroutines library's internal combine support.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.viewmodel.gateway

import com.jetbrains.toolbox.gateway.DevEnvironment
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal

internal class CombineEnvironmentsFlow(
    private val flows: Array<Flow<List<DevEnvironment>>>
) : Flow<List<DevEnvironment>> {

    /**
     * As with combine, nothing is emitted until every source flow has emitted at least once.
     */
    override suspend fun collect(collector: FlowCollector<List<DevEnvironment>>) = collector.combineInternal(flows, EnvironmentsCombineArrayFactory(flows), { combineEnvironmentsTransform(it) })
}
