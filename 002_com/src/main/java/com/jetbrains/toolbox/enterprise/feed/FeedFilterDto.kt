/*
 * Maps an enterprise feed filter DTO onto a FeedFilter: allowed builds are grouped by app type,
 * and each feed gets enterprise authentication.
 */
package com.jetbrains.toolbox.enterprise.feed

import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.feed.BuildFilter
import com.jetbrains.toolbox.feed.FeedFilter
import com.jetbrains.toolbox.feed.FeedLocation
import com.jetbrains.toolbox.feed.ToolFilter
import com.jetbrains.toolbox.feed.logic.AuthenticatorDefaults

/**
 * Duplicate builds for one app type collapse into a single set, and each feed prefers relativeUrl
 * over url.
 */
fun FeedFilterDto.toFeedFilter() = FeedFilter(
  allowedTools = tools.nullIfEmpty?.groupBy({ it.appType }, { it.build })
    ?.mapValues { BuildFilter(it.value.toSet()) }?.let { ToolFilter(it) },
  bannedTools = ToolFilter(emptyMap()),
  allowedFeeds = feeds?.map { FeedLocation(it.relativeUrl ?: it.url, AuthenticatorDefaults.Enterprise) },
  acceptOnlyAllowedTools = true
)
