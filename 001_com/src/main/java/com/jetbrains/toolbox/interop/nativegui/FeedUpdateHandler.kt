package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.UpdateReason
import com.jetbrains.toolbox.ModelHolder
import com.jetbrains.toolbox.CacheSizeTracker
import com.jetbrains.toolbox.ModelProvider2
import com.jetbrains.toolbox.ProjectListManager

/**
 * Refreshes the listeners and the local entries with the current state after a feed update.
 * Sizes are only recomputed when the local feed was updated.
 */
internal class FeedUpdateHandler(private val listeners: List<ModelProvider2>, private val holder: ModelHolder, private val manager: ProjectListManager, private val sizeTracker: CacheSizeTracker) {
    
    public suspend fun handle(updateReason: UpdateReason) {
        val it = this@FeedUpdateHandler.listeners.iterator()
        
        while (it.hasNext()) {
            val element = it.next()
            
            element.refresh((this@FeedUpdateHandler.holder.getState()))
        }
        
        this@FeedUpdateHandler.manager.updateLocalEntries((this@FeedUpdateHandler.holder.getState()).getItems())
        if (updateReason == UpdateReason.LOCAL_FEED_UPDATED) {
            this@FeedUpdateHandler.sizeTracker
                    .computeSizes((this@FeedUpdateHandler.holder.getState()).getChanges())
        }
    }
}
