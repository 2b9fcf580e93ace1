/*
 * Holds one application's name, path, version, timestamp and icons, with mutable lists of tool
 * entries and repo specs plus a mutable channel state and expanded flag. Items are added to those
 * lists only when no equal item is already present, so addOpenItemsFrom merges another entry's
 * open items without repeats. Icons are resolved through the shared DataUrlCache.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppChannelInfo
import com.jetbrains.toolbox.serialization.RepoSpec
import com.jetbrains.toolbox.serialization.Theme
import com.jetbrains.toolbox.serialization.ToolEntry
import java.time.Instant

data class AppEntry(
    val name: String,
    val path: String,
    val version: String,
    val timestamp: Instant,
    val lightIcon: String = "",
    val darkIcon: String = "",
    val openItems: MutableList<ToolEntry> = mutableListOf(),
    val infos: MutableList<RepoSpec> = mutableListOf(),
    var state: AppChannelInfo = AppChannelInfo.empty,
    var expanded: Boolean = false
) {
    // Prefers the icon matching the theme, otherwise whichever icon is set.
    fun resolveIcon(currentTheme: Theme) =
        when {
            currentTheme == Theme.Light && lightIcon.isNotEmpty() -> DataUrlCache.instance.decodeAndCache(lightIcon)
            currentTheme == Theme.Dark && darkIcon.isNotEmpty() -> DataUrlCache.instance.decodeAndCache(darkIcon)
            lightIcon.isNotEmpty() -> DataUrlCache.instance.decodeAndCache(lightIcon)
            darkIcon.isNotEmpty() -> DataUrlCache.instance.decodeAndCache(darkIcon)
            else -> DataUrlCache.instance.decodeAndCache("")
        }

    fun addOpenItemsFrom(other: AppEntry) {
        other.openItems.forEach {
            addOpenItem(it)
        }
    }

    fun clearOpenItems() {
        openItems.clear()
    }

    fun addOpenItem(item: ToolEntry) {
        if (!openItems.contains(item)) {
            openItems.add(item)
        }
    }

    fun addInfo(info: RepoSpec) {
        if (!infos.contains(info)) {
            infos.add(info)
        }
    }

    /**
     * A plain copy would share both list objects, so copying them stops later adds or clears on
     * one entry from changing the other.
     */
    fun duplicate() =
        copy(
            openItems = openItems.toMutableList(),
            infos = infos.toMutableList()
        )

    companion object {
        // The arguments are compared in reverse, so later timestamps sort first.
        val AppEntryComparator: Comparator<AppEntry> =
            Comparator { first, second -> second.timestamp.compareTo(first.timestamp) }
    }
}
