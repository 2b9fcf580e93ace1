/*
 * Holds one project's name, location, version, icons and item lists, adding items only when they
 * are absent and choosing an icon per theme. The duplicate method gives a copy whose item lists
 * are separate from this one's.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppChannel
import com.jetbrains.toolbox.serialization.EntryLookup
import com.jetbrains.toolbox.serialization.ReleaseChannel
import com.jetbrains.toolbox.serialization.StatusItem
import java.time.Instant
import java.util.Comparator
import kotlin.b.pM

data class ProjectRequest(
    val name: String,
    val location: String,
    val version: String,
    val updatedAt: Instant,
    val lightIcon: String = "",
    val darkIcon: String = "",
    val openItems: MutableList<EntryLookup> = arrayListOf(),
    val statusItems: MutableList<StatusItem> = arrayListOf(),
    var settings: AppChannel = AppChannel.createDefault(),
    var pinned: Boolean = false
) {
    fun iconFor(theme: ReleaseChannel): String {
        // Prefers the theme's own icon, else any non-empty one, light first; for example, Dark
        // with only lightIcon set yields lightIcon, and no icons yields an empty string.
        val encoded = when {
            theme == ReleaseChannel.Light && lightIcon.isNotEmpty() -> lightIcon
            theme == ReleaseChannel.Dark && darkIcon.isNotEmpty() -> darkIcon
            lightIcon.isNotEmpty() -> lightIcon
            darkIcon.isNotEmpty() -> darkIcon
            else -> ""
        }
        return ProductKind.decodeDataUrl(encoded)
    }

    fun mergeFrom(other: ProjectRequest) {
        // Goes through addOpenItem, so items equal to existing ones are skipped.
        other.openItems.forEach { addOpenItem(it) }
    }

    fun clearOpenItems() {
        pM.c(openItems)
    }

    fun addOpenItem(item: EntryLookup) {
        // A linear equals check keeps the list free of duplicates added here, in insertion order.
        if (!openItems.contains(item)) {
            openItems.add(item)
        }
    }

    fun addStatusItem(info: StatusItem) {
        if (!statusItems.contains(info)) {
            statusItems.add(info)
        }
    }

    // Copy that owns its own item lists.
    fun duplicate(): ProjectRequest = copy(
        openItems = openItems.toMutableList(),
        statusItems = statusItems.toMutableList()
    )

    companion object {
        val comparator: Comparator<ProjectRequest> = Comparators.INSTANCE
    }
}
