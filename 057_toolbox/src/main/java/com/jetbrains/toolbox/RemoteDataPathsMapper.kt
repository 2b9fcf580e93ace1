/*
 * Implements a Function that ignores its string argument. It walks the feed items of the captured
 * RemoteFeedEntry and, for each entry of an item's details, adds the recent paths that
 * RecentProjectsLoader lists using AbstractLocalGame.itemFactory. It returns the union of all
 * those paths as a set.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.RemoteFeedEntry
import java.util.function.Function

internal class RemoteDataPathsMapper<T, R>(private val entry: RemoteFeedEntry) : Function<String, Set<String>> {
    override fun apply(s: String): Set<String> {
        var list: List<String>
        val arrayList = ArrayList<String>()
        val iterator2: Iterator<FeedItem> = entry.feedItems.iterator()
        while (iterator2.hasNext()) {
            val feedItem: FeedItem = iterator2.next()
            val entries = feedItem.details()?.entries()
            // Items whose details or entries are null add nothing.
            if (entries === null) list =
                emptyList() else {
                val arrayList2 = ArrayList<String>()
                val iterator3 = entries.iterator()
                while (iterator3.hasNext()) {
                    arrayList2.addAll(
                        RecentProjectsLoader.listRecentPaths(
                            AbstractLocalGame.itemFactory,
                            iterator3.next()
                        )
                    )
                }
                list = arrayList2
            }
            arrayList.addAll(list)
        }
        // Duplicate paths from different items collapse into one, in first-seen order.
        return arrayList.toSet()
    }
}
