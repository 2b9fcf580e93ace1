/*
 * Forwards downstream only values whose running flag is true after casting each to
 * CheckingForUpdatesStatus; other values are dropped.
 */
package com.jetbrains.toolbox.feed

import com.jetbrains.toolbox.manager.CheckingForUpdatesStatus
import kotlinx.coroutines.flow.FlowCollector

class RunningStatusCollector<T>(private val downstream: FlowCollector<T>) : FlowCollector<T> {

    override suspend fun emit(value: T) {
        if ((value as CheckingForUpdatesStatus).running) { downstream.emit(value) }
    }

}
