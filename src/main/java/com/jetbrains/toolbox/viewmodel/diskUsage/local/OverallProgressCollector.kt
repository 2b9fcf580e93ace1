package com.jetbrains.toolbox.viewmodel.diskUsage.local

import com.jetbrains.toolbox.diskUsage.LeftoverCleanupProgress
import kotlinx.coroutines.flow.FlowCollector

/**
 * Emits the [LeftoverCleanupProgress.overall] value of each non-null progress and skips null ones.
 */
class OverallProgressCollector<T>(private val downstream: FlowCollector<Float>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A value of any other type throws ClassCastException here, while null passes the cast and
        // emits nothing.
        val progress = value as LeftoverCleanupProgress?
        val emitted = progress?.overall

        // Null never reaches the downstream collector.
        if (emitted != null) {
            downstream.emit(emitted)
        }
    }
}
