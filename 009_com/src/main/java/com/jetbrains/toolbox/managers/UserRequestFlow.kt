/*
 * Wraps a status flow so each collection receives only statuses with reason USER_REQUEST, and it
 * collects the source again for every new collector.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class UserRequestFlow(private val source : Flow<CheckingForUpdatesStatus>) : Flow<CheckingForUpdatesStatus> {
    override suspend fun collect(collector: FlowCollector<CheckingForUpdatesStatus>) {
        source.collect(UserRequestCollector(collector))
    }
}
