/*
 * Filters a Boolean flow lazily: each collect runs the source through
 * StartupRefreshFilterCollector, so only true values arrive.
 */
package com.jetbrains.toolbox.entry

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StartupRefreshFilterFlow(private val source: Flow<Boolean>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(StartupRefreshFilterCollector(collector))
    }

}
