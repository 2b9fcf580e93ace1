/*
 * Converts the DTO into a FeedFilter, turning feed entries into FeedLocations and grouping allowed
 * builds by application type.
 */
@file:JvmName("FeedFilterDtoKt")

package com.jetbrains.toolbox.enterprise.feed

import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.feed.BuildFilter
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.feed.ToolFilter

fun FeedFilterDto.toFeedFilter(): FeedFilter {
    // The absolute url is used only when relativeUrl is null.
    val feedsList = feeds?.map { FeedLocation(it.relativeUrl ?: it.url) }
    // Builds are grouped per application type into a set, so two entries of one type give one
    // BuildFilter holding both, and duplicate builds collapse.
    val toolsFilter = tools.nullIfEmpty
        ?.groupBy { it.appType }
        ?.mapValues { BuildFilter(it.value.map { dto -> dto.build }.toSet()) }
        ?.let { ToolFilter(it) }
    return FeedFilter(toolsFilter, ToolFilter(emptyMap()), feedsList, true)
}
