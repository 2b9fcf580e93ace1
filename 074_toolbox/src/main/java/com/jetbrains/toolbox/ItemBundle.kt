/*
 * Holds remote feed items, local artifacts and a private property map together as one value.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Artifact2
import com.jetbrains.toolbox.model.FeedItem

data class ItemBundle(val remoteItems: List<FeedItem>, val localItems: List<Artifact2>, private val metadata: PropertyMap)
