package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ToolboxItem

/**
 * Interface for processing items in feeds.
 */
interface FeedItemHandler {
    fun accepts(feedItem: ToolboxItem): Boolean

    suspend fun process(feedItem: ToolboxItem)
}
