package com.jetbrains.toolbox.interop.nativebridge

import com.jetbrains.toolbox.FeedListener
import com.jetbrains.toolbox.FeedSource
import com.jetbrains.toolbox.FileTimestampCache
import com.jetbrains.toolbox.ProjectGroupStore
import com.jetbrains.toolbox.SettingsStore

/**
 * Handler that updates all registered listeners with the latest feed state.
 *
 * It refreshes the listeners with the latest state from [FeedSource],
 * stores the local entries and applies timestamp updates using the cache if needed.
 *
 * @property listeners The list of registered listeners to be updated on dataset change.
 * @property feed The source providing up-to-date feed state.
 * @property store The store receiving the local entries.
 * @property updater The cache responsible for handling file time updates.
 */
internal class FeedUpdateNotifier(
    private val listeners: List<FeedListener>,
    private val feed: FeedSource,
    private val store: SettingsStore,
    private val updater: FileTimestampCache
) : (ProjectGroupStore) -> Unit {

    /**
     * Called when a feed event is received.
     *
     * Updates all listeners with the current state, stores the local entries and,
     * if the event matches, updates cached modified times for files in the local list.
     *
     * @param event The [ProjectGroupStore] representing the change event.
     */
    override fun invoke(event: ProjectGroupStore) {

        // 通知所有監聽者 new snapshot
        listeners.forEach { listener ->
            listener.update(feed.provide())
        }

        store.setLocalEntries(feed.provide().getItems())

        // 如果是 LOCAL_FEED_UPDATED，則更新檔案快取
        if (event == ProjectGroupStore.LOCAL_FEED_UPDATED)
            updater.scheduleUpdate(feed.provide().getUpdates())
    }
}
