package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.fus.FusFieldDescriptions.ToolActionFromTo

class SkipUpdateItemLambda(
  private val item: LocalFeedItem,
  private val local: ApplicationManagerModelLocalEntry,
  private val skipItem: RemoteFeedItem
) : (ToolActionFromTo) -> Unit {
  override fun invoke(to: ToolActionFromTo) {
    to.product = item.applicationType
    to.from = local.rootItem.build
    to.to = skipItem.build
  }
}
