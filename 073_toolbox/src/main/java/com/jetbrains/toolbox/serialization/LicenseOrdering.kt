/*
 * Routes callers to FeedItem's comparators and to LicenseSerializers as its KSerializer through
 * one object.
 */
package com.jetbrains.toolbox.serialization

import java.util.Comparator
import kotlinx.serialization.KSerializer

/**
 * Exposes the orderings and the serializer defined for [FeedItem].
 */
object LicenseOrdering {
    /**
     * LevelComparator uses this ordering to break ties between items with the same channel level.
     */
    fun comparatorByLevel(): Comparator<FeedItem> {
        return FeedItem.versionComparator
    }

    fun comparatorByDate(): Comparator<FeedItem> {
        return FeedItem.nameComparator
    }

    fun comparatorByName(): Comparator<FeedItem> {
        return FeedItem.dateComparator
    }

    fun serializer(): KSerializer<FeedItem> {
        return LicenseSerializers
    }
}
