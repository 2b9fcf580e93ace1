/*
 * Adapts a flow of refresh statuses into a Boolean flow by collecting the source through
 * StartupRefreshMapCollector on each collect call.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.ApplicationsRefreshStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class StartupRefreshMapFlow(private val source: Flow<ApplicationsRefreshStatus>) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(StartupRefreshMapCollector(collector))
    }
}
