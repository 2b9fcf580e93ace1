package com.jetbrains.toolbox.serialization

import java.util.Comparator

/**
 * Newest version first; equal versions are ordered by build, newest first.
 */
internal object ReleaseDateComparator : Comparator<FeedItem> {
    override fun compare(first: FeedItem, second: FeedItem): Int {
        return if (first.version != second.version) second.version.compareTo(first.version) else VersionSource(second.build).compareTo(VersionSource(first.build))
    }
}
