package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.Plugin
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.feed.Service

/**
 * Bundles one snapshot of feed content: application items, patches, services, plugins and a
 * string-to-string poUrls map.
 */
data class RemoteFeed(
    val items: List<RemoteFeedItem>,
    val patches: List<RemotePatchItem>,
    val services: List<Service>,
    val plugins: List<Plugin>,
    val poUrls: Map<String, String>,
)
