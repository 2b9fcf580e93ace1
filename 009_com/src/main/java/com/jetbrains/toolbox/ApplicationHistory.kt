package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.HistoryAction
import com.jetbrains.toolbox.feed.RemoteFeedItem
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Represents the history of operations performed on the application.
 * Provides a mechanism to access the specific version of the feed item.
 */
interface ApplicationHistory {
    /**
     * Adds an entry to the application history.
     *
     * @param item the item
     * @param action the action
     * @param time optional timestamp, current time by default
     */
    fun addHistoryEntry(item: LocalFeedItem, action: HistoryAction, time: Instant = Clock.System.now())

    /**
     * @param builds list of all local builds
     *
     * @return build currently considered "active", based on history data
     */
     fun getActiveItem(builds: List<LocalFeedItem>): LocalFeedItem

    /**
     *
     * @param builds list of all local builds
     *
     * @return build that can be eligible for instant rollback, or null
     */
    fun getInstantRollbackItem(builds: List<LocalFeedItem>): LocalFeedItem?

    val rollbackItem: RemoteFeedItem?
}
