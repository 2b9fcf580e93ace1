package com.jetbrains.toolbox.viewmodel.diskUsage.local

import com.jetbrains.toolbox.diskUsage.LeftoverCleanupProgress
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the [LeftoverCleanupProgress.byTool] map of each non-null progress and skips null ones.
 */
class ToolProgressCollector<T>(private val downstream: FlowCollector<Map<*, *>>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value of any other type throws ClassCastException here, while null passes the cast and
        // emits nothing.
        val progress = value as LeftoverCleanupProgress?
        val emitted = progress?.byTool

        // Null never reaches the downstream collector.
        if (emitted != null) {
            downstream.emit(emitted)
        }
    }
}
