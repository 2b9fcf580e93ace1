package com.jetbrains.toolbox.tools

import kotlinx.coroutines.flow.StateFlow

/**
 * Keeps track of the status of running tools, keyed by [K] (a channel, a process id, ...).
 */
interface ToolStatusManager<K, V> {
    /**
     * A flow of the status per key.
     */
    val status: StateFlow<Map<K, V>>

    /**
     * Shuts down the tool of the given key; false when it could not be asked to.
     */
    suspend fun shutdown(toolId: K): Boolean
}
