/*
 * Ignores its argument and gathers project paths from each entry of each item's feed-item version,
 * using IdeaProjectScanner with EntrySyncIndex.loader. The flag is read once, so one value governs
 * the whole scan.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.LocalEntry
import java.util.function.Function

internal class PathListCollector<T, R>(
    private val source: LocalEntry,
) : Function<String, Set<String>> {
    override fun apply(input: String): Set<String> {
        val offset = ControlFlags.charFlag()
        val result = mutableListOf<String>()
        for (item in source.items()) {
            val version = item.feedItem().version()
            // A missing version or entry list gives this item an empty contribution.
            val entries = version?.entries()
            val paths =
                if (entries != null) {
                    val collected = mutableListOf<String>()
                    for (entry in entries) {
                        collected += IdeaProjectScanner.listProjectPaths(EntrySyncIndex.loader, entry)
                        if (offset != 0) break
                    }
                    // A set flag stops the scan and discards what was collected so far.
                    if (offset != 0) emptyList() else collected
                } else {
                    emptyList()
                }
            result += paths
            if (offset != 0) break
        }
        // Duplicates across items collapse here, in first-seen order.
        return result.toSet()
    }

}
