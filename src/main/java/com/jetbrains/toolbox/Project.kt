/*
 * Holds one project entry with its paths, icon URLs, open items and VCS records, and orders
 * projects for a feed. The two lists are private and mutable; only the add, merge, sort and remove
 * methods change them, while the getters hand out the same lists typed as List. The companion
 * comparators put favorites first by name, then the rest newest first.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.settings.Theme
import com.jetbrains.toolbox.datamodel.VcsInfo
import java.time.Instant

data class Project(val name: String,
                   val fullPath: String,
                   val displayPath: String,
                   val lastModified: Instant,
                   val lightIconUrl: String = "",
                   val darkIconUrl: String = "",
                   private val openItems: MutableList<OpenItem> = mutableListOf(),
                   private val vcsInfo: MutableList<VcsInfo> = mutableListOf(),
                   var defaultOpenItemKey: ApplicationIdAndChannel = ApplicationIdAndChannel.Empty,
                   var favorite: Boolean = false) {

    /**
     * Returns the URL for the requested theme if set, else the light one, else the dark one, else
     * "". For Dark with only a light URL set, the light URL comes back.
     */
    fun getIconUrl(theme: Theme): String {
        if (theme == Theme.Light) {
            if (lightIconUrl.isNotEmpty()) {
                return lightIconUrl
            }
        }

        if (theme == Theme.Dark) {
            if (darkIconUrl.isNotEmpty()) {
                return darkIconUrl
            }
        }

        return if (lightIconUrl.isNotEmpty()) lightIconUrl
        else if (darkIconUrl.isNotEmpty()) darkIconUrl
        else ""
    }

    /**
     * Items equal to ones already held are skipped. Then, if any item is installed, every
     * uninstalled one is dropped: [installed A, uninstalled B] keeps only A, while a list with no
     * installed item stays whole.
     */
    fun merge(other: Project) {
        other.openItems.forEach { appendOpenItem(it) }
        if (openItems.any { it.installed }) {
            openItems.removeIf { !it.installed }
        }
    }

    fun sortOpenItems() {
        openItems.sort()
    }

    /**
     * Adds [item] unless it is already present.
     */
    fun appendOpenItem(item: OpenItem) {
        if (!openItems.contains(item)) {
            openItems.add(item)
        }
    }


    fun removeOpenItems() {
        openItems.clear()
    }

    /**
     * Returns read-only open items.
     */
    fun openItems(): List<OpenItem> = openItems

    fun hasVcs(): Boolean {
        return vcsInfo.isNotEmpty()
    }

    fun addVcsItem(info: VcsInfo){
        if(!vcsInfo.contains(info)){
            vcsInfo.add(info)
        }
    }

    /**
     * This is the live backing list, so later addVcsItem calls show through it.
     */
    fun getVcsInfo(): List<VcsInfo> = vcsInfo

    /**
     * A plain copy would share both mutable lists with the original; new lists keep later changes
     * apart, though the items themselves stay shared.
     */
    fun deepCopy(): Project =
        copy(openItems = openItems.toMutableList(),
            vcsInfo = vcsInfo.toMutableList())

    companion object{

        val feedComparator: Comparator<Project> = Comparator { a, b -> compareForFeed(a, b) }

        fun compareByTime(a: Project, b: Project): Int =
            if (a.lastModified == b.lastModified) {
                compareLexical(a, b)
            } else b.lastModified.compareTo(a.lastModified)

        fun compareLexical(a: Project, b: Project): Int = a.name.compareTo(b.name)

        // Favorite "b", favorite "a" and a newer non-favorite "c" order as a, b, c.
        fun compareForFeed(a: Project, b: Project): Int =
            when {
                a.favorite && b.favorite -> compareLexical(a, b)
                a.favorite && !b.favorite -> -1
                !a.favorite && b.favorite -> 1
                else -> compareByTime(a, b)
            }
    }
}
