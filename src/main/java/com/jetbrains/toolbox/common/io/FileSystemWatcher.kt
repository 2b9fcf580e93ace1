package com.jetbrains.toolbox.common.io

import kotlinx.coroutines.flow.SharedFlow
import okio.Path

interface FileSystemWatcher {
    /**
     * Collectors that subscribe late may miss events emitted earlier.
     */
    val events: SharedFlow<Event>

    fun addWatchRoot(path: Path)

    /**
     * Starts reporting changes of each path (a file or a directory) in [events].
     */
    fun watch(vararg paths: Path)

    /**
     * Stops reporting changes of each path that [watch] took.
     */
    fun stopWatching(vararg paths: Path)

    data class Event(val type: EventType, val file: Path)

    enum class EventType {
        CREATE,
        DELETE,
        CHANGE,
        DIRTY
    }
}
