/*
 * Wraps a State flow so that each collection sends the source's values through an
 * ExecuteInstallIdeFilterCollector built around the downstream collector.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.State

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ExecuteInstallIdeFilterFlow(private val source: Flow<State>) : Flow<State> {
    override suspend fun collect(collector: FlowCollector<State>) {
        source.collect(ExecuteInstallIdeFilterCollector(collector))
    }
}
