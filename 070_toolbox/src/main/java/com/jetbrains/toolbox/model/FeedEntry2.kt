/*
 * Holds one feed entry: id, private-open flag, name, description and nested FeedItemData, all
 * non-null.
 */
package com.jetbrains.toolbox.model

import c.b.Gr
import c.b.Gs

@Gs
data class FeedEntry2(
    val itemId: String,
    @Gr("is_private_open_item") val isPrivateOpenItem: Boolean,
    val name: String,
    val description: String,
    @Gr("feed_item") val feedItem: FeedItemData
)
