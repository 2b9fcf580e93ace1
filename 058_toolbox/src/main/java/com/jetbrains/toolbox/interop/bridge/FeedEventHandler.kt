package com.jetbrains.toolbox.interop.bridge

import com.jetbrains.toolbox.CoroutineLauncher
import com.jetbrains.toolbox.EntryStateHolder
import com.jetbrains.toolbox.FileSizeTracker
import com.jetbrains.toolbox.Preferences
import com.jetbrains.toolbox.TaskDispatcher
import com.jetbrains.toolbox.UpdateTrigger

/**
 * Pushes the current state to all listeners and the store on each feed event;
 * after a local feed update the sizes are refreshed as well.
 */
private class FeedEventHandler(private val listeners: List<*>, private val source: EntryStateHolder, private val store: Preferences, private val notifier: FileSizeTracker) : (UpdateTrigger) -> Unit {
    override fun invoke(updateFeedTrigger: UpdateTrigger) {
        this.listeners.iterator().forEach { listener ->
            (listener as TaskDispatcher).handle(this.source.snapshot())
        }

        this.store.update(this.source.snapshot().settings())

        if (updateFeedTrigger == UpdateTrigger.LOCAL_FEED_UPDATED) {
            CoroutineLauncher.instance.launch { this.notifier.updateSizes(this.source.snapshot().entries()) }
        }
    }
}
