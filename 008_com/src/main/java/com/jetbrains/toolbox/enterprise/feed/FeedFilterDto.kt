/*
 * Maps a FeedFilterDto onto a FeedFilter by grouping tool filters by app type, merging each
 * group's builds into one set, and turning each feed into a location.
 */
package com.jetbrains.toolbox.enterprise.feed

import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.feed.BuildFilter
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.feed.ToolFilter

fun FeedFilterDto.toFeedFilter() = FeedFilter(
    tools = tools.nullIfEmpty?.let { toolFilters ->
        toolFilters.groupBy(
            keySelector = { toolFilter -> toolFilter.appType },
            valueTransform = { toolFilter -> toolFilter.build },
        ).mapValues { (_, buildFilterList) -> BuildFilter(buildFilterList.toSet()) }
            .let { toolMap -> ToolFilter(toolMap) }
    },
    remoteDevTools = ToolFilter(emptyMap()),
    feedLocations = feeds
        ?.map { feed -> FeedLocation(url = feed.relativeUrl ?: feed.url) },
)
