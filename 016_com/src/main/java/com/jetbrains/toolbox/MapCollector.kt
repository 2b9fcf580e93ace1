/*
 * Stores each emitted channel under its feedId; a repeated feedId replaces the earlier entry.
 */
package com.jetbrains.toolbox

import kotlinx.coroutines.flow.FlowCollector

class MapCollector(private val target: MutableMap<String, FeedChannel>) :
    FlowCollector<FeedChannel> {
    override suspend fun emit(value: FeedChannel) {
        val channel = value
        target[channel.feedId] = channel
    }
}
