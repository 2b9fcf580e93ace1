package com.jetbrains.toolbox.serialization

import java.util.Comparator

/**
 * Highest channel level first; on a tie, falls back to the first ordering of
 * [LicenseOrdering] with the arguments swapped.
 */
internal object LevelComparator : Comparator<FeedItem> {
    public override fun compare(first: FeedItem, second: FeedItem): Int {
        return if (first.getChannelLevel() == second.getChannelLevel()) {
            LicenseOrdering.comparatorByLevel().compare(
                second,
                first
            )
        } else {
            second.getChannelLevel().compareTo(first.getChannelLevel())
        }
    }
}
