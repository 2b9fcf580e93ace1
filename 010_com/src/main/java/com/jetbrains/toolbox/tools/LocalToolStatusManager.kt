/*
 * Merges the status maps of several providers into two shared state flows, one keyed by channel
 * and one by project path. Shutdown requests go to each provider in list order, and the caller
 * waits until each one finishes.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.runBlocking

/**
 * A [ToolStatusManager] that combines multiple [ToolStatusProvider]s.
 */
class LocalToolStatusManager(
    private val toolStatusProviders: List<ToolStatusProvider>,
    private val coroutineScope: CoroutineScope,
) : ToolStatusManager {
    /**
     * Each time any provider emits, the latest map from every provider is folded into one map, so
     * when two providers report the same channel, the later provider in the list wins. Collection
     * starts with the first subscriber, and the flow holds an empty map until then.
     */
    override val status: StateFlow<Map<ChannelId, ToolStatus>> = combine(
        toolStatusProviders.map { it.getToolStatusPerChannel() }
    ) { toolStatusPerChanel: Array<Map<ChannelId, ToolStatus>> ->
        toolStatusPerChanel.fold(mutableMapOf<ChannelId, ToolStatus>()) { acc, item ->
            acc.putAll(item)
            acc
        }.toMap()
    }.stateIn(coroutineScope, SharingStarted.Lazily, emptyMap())

    override val statusPerProject: StateFlow<Map<ProjectPath, ToolStatus>> = combine(
        toolStatusProviders.map {
            it.getStatusPerProject()
        }
    ) { toolStatusPerChanel ->
        toolStatusPerChanel.fold(mutableMapOf<ProjectPath, ToolStatus>()) { acc, item ->
            acc.putAll(item)
            acc
        }.toMap()
    }.stateIn(coroutineScope, SharingStarted.Lazily, emptyMap())

    override fun shutdown(channelId: ChannelId) {
        toolStatusProviders.forEach {
            try {
                // Blocks the calling thread for each provider in turn. A provider that throws
                // UnsupportedOperationException is skipped, while any other exception ends the
                // loop for the remaining providers.
                runBlocking(coroutineScope.coroutineContext) {
                    it.shutdown(channelId)
                }
            }
            catch (_: UnsupportedOperationException) {}
        }
    }
}
