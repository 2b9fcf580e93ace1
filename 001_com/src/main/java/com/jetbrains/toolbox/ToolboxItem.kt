/*
 * Holds one installed tool's name, channel, version, install time and theme icons, along with its
 * open items, VCS repository entries, a mutable state and an expanded flag. The add methods keep
 * both lists free of equal duplicates. copyWithNewLists gives the copy independent lists, which
 * the generated copy alone would not, since that shares the same list instances. The companion
 * compares items for display order, ranking expanded status first, then install recency, then
 * name.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ApplicationChannel
import com.jetbrains.toolbox.serialization.Theme
import com.jetbrains.toolbox.serialization.ToolItem
import com.jetbrains.toolbox.serialization.VcsRepository
import java.time.Instant
import kotlin.b.pM

data class ToolboxItem(
    val name: String,
    val channel: String,
    val version: String,
    val installedAt: Instant,
    private val lightIcon: String = "",
    private val darkIcon: String = "",
    val openItems: MutableList<ToolItem> = mutableListOf(),
    val entries: MutableList<VcsRepository> = mutableListOf(),
    var state: ApplicationChannel = ApplicationChannel.empty,
    var expanded: Boolean = false,
) {
    /**
     * Prefers the icon for the requested theme and otherwise falls back to whichever icon is
     * non-empty, checking light first; for example, Theme.Dark with only lightIcon set lands on
     * the third branch.
     */
    fun iconFor(theme: Theme): String {
        return when {
            theme == Theme.Light && lightIcon.isNotEmpty() -> DataUrlCache.instance.parseDataUrl(lightIcon)
            theme == Theme.Dark && darkIcon.isNotEmpty() -> DataUrlCache.instance.parseDataUrl(darkIcon)
            lightIcon.isNotEmpty() -> DataUrlCache.instance.parseDataUrl(lightIcon)
            darkIcon.isNotEmpty() -> DataUrlCache.instance.parseDataUrl(darkIcon)
            else -> DataUrlCache.instance.parseDataUrl("")
        }
    }

    fun addOpenItemsFrom(other: ToolboxItem) {
        for (item in other.openItems) addOpenItem(item)
    }

    fun clearOpenItems() {
        pM.c(openItems)
    }

    fun addOpenItem(item: ToolItem) {
        if (item !in openItems) {
            openItems += item
        }
    }

    fun addEntry(info: VcsRepository) {
        if (info !in entries) {
            entries += info
        }
    }

    // Copy that owns its own open item and entry lists
    fun copyWithNewLists(): ToolboxItem =
        copy(openItems = openItems.toMutableList(), entries = entries.toMutableList())

    companion object ItemComparators {
        // Expanded items first, then newest install, then by name
        private val ORDER = Comparator { a: ToolboxItem, b: ToolboxItem -> compareOpenFirst(a, b) }

        fun compareByRecency(a: ToolboxItem, b: ToolboxItem): Int {
            // The arguments are swapped so that a later installedAt sorts first; equal instants
            // fall back to name order.
            return if (a.installedAt == b.installedAt) compareByName(a, b) else b.installedAt.compareTo(a.installedAt)
        }

        // Plain String.compareTo, so ordering is case-sensitive by UTF-16 code unit.
        fun compareByName(a: ToolboxItem, b: ToolboxItem): Int = a.name.compareTo(b.name)

        // Example: when neither item is expanded and a was installed after b, the result is
        // negative, so a comes first.
        fun compareOpenFirst(a: ToolboxItem, b: ToolboxItem): Int {
            return when {
                a.expanded && b.expanded -> compareByName(a, b)
                a.expanded && !b.expanded -> -1
                !a.expanded && b.expanded -> 1
                else -> compareByRecency(a, b)
            }
        }
    }
}
