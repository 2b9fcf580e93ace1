/*
 * Read side of a feed: refreshable item and category lists plus a change-notification flow.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.FeedItem
import com.jetbrains.toolbox.serialization.UpdateInfo

interface FeedSource {
  suspend fun refresh(visibleProgress: Boolean = false): Boolean

  val updateFlow: ReadOnlyFlow<Unit>

  val items: List<FeedItem>

  val categories: List<UpdateInfo>
}
