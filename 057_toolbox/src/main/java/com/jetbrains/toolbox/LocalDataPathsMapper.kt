/*
 * Implements a Function that ignores its string argument. For every feed item in the captured
 * UpdateItemState, it takes each entry of the item's details and collects the recent paths that
 * RecentProjectsLoader lists for that entry, using AbstractLocalGame.itemFactory. The paths of all
 * items are merged into a single set.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.UpdateItemState
import java.util.function.Function

internal class LocalDataPathsMapper<T, R>(private val itemState: UpdateItemState) : Function<String, Set<String>> {
    override fun apply(s: String): Set<String> {
        var list: List<String>
        val arrayList = ArrayList<String>()
        for (feedItem in itemState.feedItems) {
            val entries = feedItem.baseItem.details()?.entries()
            // An item with null details or null entries contributes an empty list.
            if (entries === null) list =
                emptyList() else {
                val arrayList2 = ArrayList<String>()
                val iterator2 = entries.iterator()
                while (iterator2.hasNext()) {
                    arrayList2.addAll(
                        RecentProjectsLoader.listRecentPaths(
                            AbstractLocalGame.itemFactory,
                            iterator2.next()
                        )
                    )
                }
                list = arrayList2
            }
            arrayList.addAll(list)
        }
        // toSet removes duplicates across items and keeps the order in which paths were first
        // seen.
        return arrayList.toSet()
    }
}
