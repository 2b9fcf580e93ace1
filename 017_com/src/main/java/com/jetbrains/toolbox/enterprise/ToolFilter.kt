/*
 * Accepts a feed item only when both its quality order and its build pass this filter.
 */
package com.jetbrains.toolbox.enterprise

import com.jetbrains.toolbox.feed.RemoteFeedItem
import kotlinx.serialization.Serializable

@Serializable
data class ToolFilter(val order: Int, val builds: @Serializable List<String>) {

  fun isAccepted(item: RemoteFeedItem): Boolean {
    val qualityPassed = item.qualityOrder() <= order
    // An empty string in builds accepts any build.
    val buildPassed = if (builds.contains("")) true else builds.contains(item.build)
    return qualityPassed && buildPassed
  }
}
