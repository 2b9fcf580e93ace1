package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Chunk
import com.jetbrains.toolbox.model.ToolboxItem

/**
 * Interface providing access to items loaded from the remote feed.
 */
interface FeedListSource {
    fun getItems(): List<ToolboxItem>

    fun getExtras(): List<Chunk>

    suspend fun refresh(visibleProgress: Boolean = false): Boolean

    fun observeState(): Subscribable<Unit>
}
