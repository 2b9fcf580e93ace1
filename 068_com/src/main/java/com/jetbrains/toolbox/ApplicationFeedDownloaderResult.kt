/*
 * One immutable value that carries a feed download's remote builds, services, patches and
 * feed-wide properties together.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.feed.RemotePatchItem
import com.jetbrains.toolbox.datamodel.ServiceInfo

data class ApplicationFeedDownloaderResult(
    val feedItems: List<RemoteFeedItem>,
    val services: List<ServiceInfo>,
    val patchItems: List<RemotePatchItem>,
    val properties: FeedProperties,
)
