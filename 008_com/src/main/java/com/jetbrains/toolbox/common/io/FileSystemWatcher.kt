package com.jetbrains.toolbox.common.io

import kotlinx.coroutines.flow.SharedFlow
import okio.Path

interface FileSystemWatcher {
    /**
     * Collectors that subscribe late may miss events emitted earlier.
     */
    val events: SharedFlow<Event>

    fun addWatchRoot(path: Path)

    data class Event(val type: EventType, val file: Path)

    enum class EventType {
        CREATE,
        DELETE,
        CHANGE,
        DIRTY
    }
}
