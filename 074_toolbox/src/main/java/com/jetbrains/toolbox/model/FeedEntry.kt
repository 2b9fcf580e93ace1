/*
 * Pairs one feed item with a Long position in a single immutable value with data-class equality.
 */
package com.jetbrains.toolbox.model

import c.b.Ia
import c.b.Ib

@Ib
data class FeedEntry(
    @Ia("feed_item")
    val feedItem: FeedItem,
    val position: Long)
