package com.jetbrains.toolbox.manager

import kotlinx.coroutines.flow.StateFlow

/**
 * The current tools feed (tools, services, plugins and where the feed came from), rebuilt whenever
 * the downloaded feed changes.
 */
interface FeedProvider {
  val feed: StateFlow<FeedV2WithSource>
}
