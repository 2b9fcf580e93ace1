package com.jetbrains.toolbox.interop.nativegui

import com.jetbrains.toolbox.BaseUpdater
import com.jetbrains.toolbox.FeedHolder
import com.jetbrains.toolbox.FeedStore
import com.jetbrains.toolbox.ProjectsRepository
import com.jetbrains.toolbox.UpdateReason

/**
 * Passes the current feed to every updater and to the projects repository;
 * on a local feed update also refreshes the sizes in the feed store.
 */
internal class FeedUpdateCoroutine(
    private val items: List<BaseUpdater>,
    private val holder: FeedHolder,
    private val projects: ProjectsRepository,
    private val feedStore: FeedStore,
) {
    suspend operator fun invoke(event: UpdateReason) {
        val cachedStrings = NativeGuiPump.getCachedStrings()
        // Stops after the first updater when no cached strings are present
        for (updater: BaseUpdater in items) {
            updater.update(holder.getFeed())
            if (cachedStrings == null) break
        }
        val list = holder.getFeed().getLocalEntries()
        projects.updateLocalEntries(list)
        if (event == UpdateReason.LOCAL_FEED_UPDATED) {
            val list2 = holder.getFeed().getSizes()
            feedStore.updateSizes(list2)
        }
    }
}
