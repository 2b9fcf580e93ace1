package com.jetbrains.toolbox.interop.nativeui

import com.jetbrains.toolbox.AsyncExecutor
import com.jetbrains.toolbox.EventHandlerBase
import com.jetbrains.toolbox.FeedEvent
import com.jetbrains.toolbox.FeedUpdater
import com.jetbrains.toolbox.ProjectListManager
import com.jetbrains.toolbox.StateHolder
import kotlin.jvm.internal.Lambda

/**
 * Passes the current state of [feedState] to the registered listeners
 * and posts its items to [store].
 *
 * If the event is [FeedEvent.LOCAL_FEED_UPDATED] it also registers
 * a [FeedUpdatedAction] with the [AsyncExecutor].
 */
internal class FeedEventDispatcher(
    val listeners: List<EventHandlerBase>,
    val feedState: StateHolder,
    val store: ProjectListManager,
    val updater: FeedUpdater
) : Lambda<Unit>(1), (FeedEvent) -> Unit {
    override fun invoke(event: FeedEvent) {
        val mapKey = NativeMessagePump.getKeys()
        for (eventHandlerBase in listeners) {
            eventHandlerBase.onEvent(feedState.getState())
            if (mapKey != null) break
        }
        store.postUpdate(feedState.getState().items)
        if (event == FeedEvent.LOCAL_FEED_UPDATED) {
            AsyncExecutor.registerListener(FeedUpdatedAction(this))
        }
    }
}
