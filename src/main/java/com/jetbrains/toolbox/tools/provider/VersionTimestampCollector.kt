/*
 * Emits each upstream AvailableTools' updatedAt as epoch milliseconds; a value of another type
 * fails the cast.
 */
package com.jetbrains.toolbox.tools.provider

import com.jetbrains.toolbox.tools.model.AvailableTools
import kotlinx.coroutines.flow.FlowCollector

internal class VersionTimestampCollector<T>(
    private val downstream: FlowCollector<Long>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        downstream.emit((value as AvailableTools).updatedAt.toEpochMilliseconds())
    }
}
