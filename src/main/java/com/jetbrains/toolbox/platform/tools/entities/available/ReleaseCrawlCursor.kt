package com.jetbrains.toolbox.platform.tools.entities.available

/**
 * Crawl position across several streams: which stream, then where within it.
 */
data class ReleaseCrawlCursor(
  private var streamIds: List<String>,     // streams of the channel instance
  private var streamIndex: Int,            // index in `streamIds`
  private var releaseCursor: String?       // cursor value in the stream of index `streamIndex`
)
