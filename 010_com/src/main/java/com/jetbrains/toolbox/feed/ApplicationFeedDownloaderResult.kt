package com.jetbrains.toolbox.feed

/**
 * Result of the download operation
 */
data class ApplicationFeedDownloaderResult(
    val feedItems: List<RemoteFeedItem>,
    val services: List<Service>,
    val plugins: List<Plugin>,
    val patchItems: List<RemotePatchItem>,
    val poUrls: Map<String, String>,
    val success: Boolean
)
