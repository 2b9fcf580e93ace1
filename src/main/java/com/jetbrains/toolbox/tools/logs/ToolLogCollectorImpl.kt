/*
 * Routes log collection for a channel to the first tool-specific collector that reports it can
 * handle that channel.
 */
package com.jetbrains.toolbox.tools.logs

import okio.Path

class ToolLogCollectorImpl(private val toolSpecificCollectors: List<ToolSpecificLogCollector>) : ToolLogCollector {

    override suspend fun canCollect(channelId: String): Boolean {
        return toolSpecificCollectors.any { it.canCollect(channelId) }
    }

    override suspend fun collectLogsForChannel(channelId: String, targetDirectory: Path): Boolean {
        // Later collectors are never consulted; true is returned whatever collect does, and false
        // only when none match.
        toolSpecificCollectors.forEach {
            if (it.canCollect(channelId)) {
                it.collect(channelId, targetDirectory)
                return true
            }
        }
        return false
    }

}
