/*
 * Reacts to a feed update by pushing the current state to every listener, then passing that
 * state's entries to the patch dispatcher.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.CacheSizeTracker
import com.jetbrains.toolbox.Listener
import com.jetbrains.toolbox.PatchDispatcher
import com.jetbrains.toolbox.StateHolder
import com.jetbrains.toolbox.UpdateReason

internal class FeedUpdateHandler(
  private val listeners: List<Listener>,
  private val feedSource: StateHolder,
  private val handler: PatchDispatcher,
  private val repository: CacheSizeTracker,
) {
  suspend fun invoke(updateReason: UpdateReason) {
    for (listener in listeners) {
      listener.update(feedSource.getState())
    }
    val state = feedSource.getState()
    handler.updateLocalEntries(state.entries())
    // Item sizes are recalculated only for a local feed update; other reasons stop after the
    // entries are dispatched.
    if (updateReason == UpdateReason.LOCAL_FEED_UPDATED) {
      repository.calculateSizes(feedSource.getState().items())
    }
  }
}
