/*
 * Bundles what one feed download yields: builds, services, plugins, patches and the string-keyed
 * poUrls map.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.Plugin
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.feed.Service

data class ApplicationFeedDownloaderResult(
    val feedItems: List<RemoteFeedItem>,
    val services: List<Service>,
    val plugins: List<Plugin>,
    val patchItems: List<RemotePatchItem>,
    val poUrls: Map<String, String>
)
