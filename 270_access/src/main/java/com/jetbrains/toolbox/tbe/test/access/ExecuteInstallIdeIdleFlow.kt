/*
 * A cold Flow<Boolean> that, on each collect, collects the State source again and passes every
 * state through ExecuteInstallIdeIdleCollector as an idle flag.
 */
package com.jetbrains.toolbox.tbe.test.access

import com.jetbrains.toolbox.tools.model.State

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ExecuteInstallIdeIdleFlow(private val source: Flow<State>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(ExecuteInstallIdeIdleCollector(collector))
    }
}
