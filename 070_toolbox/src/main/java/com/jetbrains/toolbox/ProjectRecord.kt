/*
 * Describes one project by name, path, key, modification time and light and dark icon paths, plus
 * mutable lists of toolbox items and VCS roots, a channel state and an expanded flag. The item and
 * root lists stay free of duplicates only when filled through addItem and addInfo, because the
 * lists are public and mutable. copyWith shares the current lists unless new ones are passed,
 * while copy gives fresh lists. Equality and hash cover every field.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ApplicationChannel
import com.jetbrains.toolbox.model.Theme
import com.jetbrains.toolbox.model.ToolboxItem
import com.jetbrains.toolbox.model.VcsRoot
import java.time.Instant

class ProjectRecord(
    val name: String,
    val path: String,
    val key: String,
    val lastModified: Instant,
    val lightIconPath: String = "",
    val darkIconPath: String = "",
    val items: MutableList<ToolboxItem> = mutableListOf(),
    val infos: MutableList<VcsRoot> = mutableListOf(),
    var state: ApplicationChannel = ApplicationChannel.EMPTY,
    var expanded: Boolean = false
) {
    /**
     * The theme's own icon wins when its path is set; otherwise light is tried before dark. For
     * example, with Dark, an empty dark path and light "a.png", the third branch returns the light
     * icon; with both paths empty, the empty string is passed on.
     */
    fun iconFor(theme: Theme): String = when {
        theme == Theme.Light && lightIconPath.isNotEmpty() -> DataUrlCache.cacheDataUrl(lightIconPath)
        theme == Theme.Dark && darkIconPath.isNotEmpty() -> DataUrlCache.cacheDataUrl(darkIconPath)
        lightIconPath.isNotEmpty() -> DataUrlCache.cacheDataUrl(lightIconPath)
        darkIconPath.isNotEmpty() -> DataUrlCache.cacheDataUrl(darkIconPath)
        else -> DataUrlCache.cacheDataUrl("")
    }

    /**
     * Keeps the other record's item order and skips items already present, so calling it with this
     * record itself adds nothing.
     */
    fun addAllItems(other: ProjectRecord) {
        other.items.forEach { addItem(it) }
    }

    fun clearItems() {
        items.clear()
    }

    fun addItem(item: ToolboxItem) {
        // Membership uses ToolboxItem equality through a linear scan of the list.
        if (item !in items) items.add(item)
    }

    fun addInfo(info: VcsRoot) {
        if (info !in infos) infos.add(info)
    }

    /**
     * Unless new lists are passed, the new record holds the very same items and infos lists, so
     * adding to one record's list changes the other's too.
     */
    fun copyWith(
        name: String = this.name,
        path: String = this.path,
        key: String = this.key,
        lastModified: Instant = this.lastModified,
        lightIconPath: String = this.lightIconPath,
        darkIconPath: String = this.darkIconPath,
        items: MutableList<ToolboxItem> = this.items,
        infos: MutableList<VcsRoot> = this.infos,
        state: ApplicationChannel = this.state,
        expanded: Boolean = this.expanded
    ): ProjectRecord = ProjectRecord(name, path, key, lastModified, lightIconPath, darkIconPath, items, infos, state, expanded)

    /**
     * The two lists are new, but the item and root objects inside them are still shared with this
     * record.
     */
    fun copy(): ProjectRecord = copyWith(items = items.toMutableList(), infos = infos.toMutableList())

    override fun toString(): String {
        return "ProjectRecord(name=$name, path=$path, key=$key, lastModified=$lastModified" +
                ", lightIconPath=$lightIconPath, darkIconPath=$darkIconPath, items=$items" +
                ", infos=$infos, state=$state, expanded=$expanded)"
    }

    /**
     * The hash includes the mutable lists, state and expanded flag, so it changes whenever any of
     * them changes, and a record stored in a hash-based collection must not be altered while it is
     * there.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + path.hashCode()
        result = 31 * result + key.hashCode()
        result = 31 * result + lastModified.hashCode()
        result = 31 * result + lightIconPath.hashCode()
        result = 31 * result + darkIconPath.hashCode()
        result = 31 * result + items.hashCode()
        result = 31 * result + infos.hashCode()
        result = 31 * result + state.hashCode()
        result = 31 * result + (if (expanded) 1 else 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProjectRecord) return false

        if (name != other.name) return false
        if (path != other.path) return false
        if (key != other.key) return false
        if (lastModified != other.lastModified) return false
        if (lightIconPath != other.lightIconPath) return false
        if (darkIconPath != other.darkIconPath) return false
        if (items != other.items) return false
        if (infos != other.infos) return false
        if (state != other.state) return false
        if (expanded != other.expanded) return false
        return true
    }

    companion object {
        val ORDER: Comparator<ProjectRecord> = CompareProjectByField as Comparator<ProjectRecord>
    }
}
