/*
 * Pushes the current feed state to every model and then to the channel registry, and refreshes
 * sizes only for local feed updates.
 */
package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.ApplicationEvent
import com.jetbrains.toolbox.ChannelRegistry
import com.jetbrains.toolbox.ModelBase
import com.jetbrains.toolbox.SizeTracker
import com.jetbrains.toolbox.StateHolder

internal suspend fun feedUpdate(
    scope: ApplicationEvent,
    listeners: List<ModelBase>,
    feed: StateHolder,
    fetcher: ChannelRegistry,
    updater: SizeTracker,
) {
    for (model in listeners) {
        model.applyModel(feed.getState())
    }

    fetcher.updateLocalEntries(feed.getState().getLocalEntries())

    // Other event kinds skip the size refresh, so sizes are only recomputed when the local feed
    // itself changed.
    if (scope == ApplicationEvent.LOCAL_FEED_UPDATED) {
        updater.refreshSizes(feed.getState().getSizeEntries())
    }
}
