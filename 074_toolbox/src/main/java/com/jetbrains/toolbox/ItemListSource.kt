/*
 * Exposes tool and plugin lists, a suspend refresh that returns a Boolean, and a stream of Unit
 * signals.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Artifact2
import com.jetbrains.toolbox.model.FeedItem

interface ItemListSource {
  val tools: List<FeedItem>
  val plugins: List<Artifact2>

  suspend fun refreshItems(visibleProgress: Boolean): Boolean

  val refreshFlow: Subscribable<Unit>
}
