/*
 * Pairs a remote entry model with its feed item as one value with structural equality.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntryModel
import com.jetbrains.toolbox.feed.RemoteFeedItem

data class ToolAndItem(val tool: ApplicationManagerModelRemoteEntryModel, val item: RemoteFeedItem)
