/*
 * Wraps a status flow so that each collector sees only running, user-requested update checks, by
 * collecting the source through a new filtering collector each time.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class UserRequestedUpdateFlow(private val source: Flow<CheckingForUpdatesStatus>) : Flow<CheckingForUpdatesStatus> {

    override suspend fun collect(collector: FlowCollector<CheckingForUpdatesStatus>) {
        source.collect(UserRequestedUpdateCollector(collector))
    }
}
