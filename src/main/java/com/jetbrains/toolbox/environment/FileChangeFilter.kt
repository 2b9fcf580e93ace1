/*
 * Wraps a flow collector and passes on only change events for the source's environment file.
 */
package com.jetbrains.toolbox.environment

import com.jetbrains.toolbox.common.io.FileSystemWatcher
import kotlinx.coroutines.flow.FlowCollector

class FileChangeFilter<T>(private val collector: FlowCollector<T>, private val source: EnvironmentDescriptorSource): FlowCollector<T> {

    override suspend fun emit(value: T) {
        // Every value is cast, so any value that is not a FileSystemWatcher.Event throws
        // ClassCastException.
        val event = value as FileSystemWatcher.Event
        if (event.file == source.environmentFile && event.type == FileSystemWatcher.EventType.CHANGE) {
            collector.emit(value)
        }
    }
}
