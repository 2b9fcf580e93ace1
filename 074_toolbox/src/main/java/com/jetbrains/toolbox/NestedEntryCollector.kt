/*
 * Ignores its argument and gathers the project paths IdeaProjectScanner lists for every entry of
 * every item's version, using EntrySyncIndex.loader. The flag is read once, before the scan.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelItem
import java.util.function.Function

internal class NestedEntryCollector<T, R>(
    private val source: ChannelItem,
) : Function<String, Set<String>> {
    override fun apply(spec: String): Set<String> {
        val offset = ControlFlags.charFlag()
        val entries = mutableListOf<String>()
        // Items with no version or no entries add nothing.
        for (element in source.items()) {
            val ver = element.version()
            val records = ver?.entries()
            val asPathStrings =
                if (records != null) {
                    val collected = mutableListOf<String>()
                    for (record in records) {
                        collected += IdeaProjectScanner.listProjectPaths(EntrySyncIndex.loader, record)
                        if (offset != 0) break
                    }
                    // A set flag stops the scan and discards what was collected so far.
                    if (offset != 0) emptyList() else collected
                } else {
                    emptyList()
                }
            entries.addAll(asPathStrings)
            if (offset != 0) break
        }
        // toSet drops paths repeated across items or entries and keeps first-seen order.
        return entries.toSet()
    }
}
