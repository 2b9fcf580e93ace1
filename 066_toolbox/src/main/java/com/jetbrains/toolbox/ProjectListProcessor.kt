/*
 * Turns lists of ProjectRequest into the shape the caller needs. It merges entries that share a
 * location, sets pin flags from a favorites set, drops hidden entries, attaches open items looked
 * up per host, and adds a status item to each project from a per-project file. Each public method
 * works only on the lists passed to it. The lookup path runs from unregisterAll to applyLookup,
 * then resolveLookup, then the shared EventBus2.cache, and finally ProjectLookupFunction, which
 * reads the file only when the cache has no entry for its absolute path.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppChannel
import com.jetbrains.toolbox.serialization.EntryFactory
import com.jetbrains.toolbox.serialization.EntryLookup
import com.jetbrains.toolbox.serialization.ProjectLookupRequest
import java.io.File
import java.time.Instant
import java.util.Locale

class ProjectListProcessor private constructor() {

    /**
     * Output order follows the first appearance of each key, because LinkedHashMap keeps insertion
     * order. Sorting works on the per-key lists built here, not on the caller's list.
     */
    fun groupByHost(projects: MutableList<ProjectRequest>): MutableList<ProjectRequest> {
        val projectMap = LinkedHashMap<String, MutableList<ProjectRequest>>()
        for (project in projects) {
            // On Windows the key is lowercased with the default locale, so "C:\Proj" and "c:\proj"
            // fall into one group. On other systems, paths that differ only by case stay separate.
            val key = if (OsType.isWindows) project.location.lowercase(Locale.getDefault()) else project.location
            // compute appends to an existing group or starts a new list holding just this project.
            projectMap.compute(key) { _, list ->
                if (list != null) {
                    list.add(project)
                    list
                } else {
                    mutableListOf(project)
                }
            }
        }

        val result = mutableListOf<ProjectRequest>()
        for ((_, group) in projectMap) {
            // For example, three entries with one location are sorted, the first is duplicated,
            // and the other two are merged into that copy in sorted order.
            if (group.size > 1) {
                // Merge all entries for the same location into a copy of the first one after sorting
                group.sortWith(ProjectComparator)
                val merged = group.first().duplicate()
                for (i in 1 until group.size) {
                    merged.mergeFrom(group.toTypedArray()[i])
                }
                // The first active open item, in merged order, supplies the host and channel for
                // settings. If no item is active, settings keep whatever the merged copy already
                // holds.
                for (item in merged.openItems) {
                    if (item.isActive) {
                        merged.settings = AppChannel(item.host, item.channel)
                        break
                    }
                }
                // This must come after the loop above, or the active item would be gone before
                // settings could be taken from it.
                merged.clearOpenItems()
                result.add(merged)
            } else {
                // A location seen once is only duplicated, with no merging and no change to
                // settings or open items.
                result.add(group.first().duplicate())
            }
        }
        return result
    }

    /**
     * Mutates each project in place and returns the same list. The match is exact, so unlike
     * groupByHost there is no case folding on Windows.
     */
    fun markFavorites(projects: List<ProjectRequest>, favorites: Set<String>): List<ProjectRequest> {
        for (project in projects) {
            project.pinned = project.location in favorites
        }
        return projects
    }

    /**
     * A project is kept only if updatedAt is strictly after its hidden time. If hidden at 10:00,
     * an update at 09:00 is dropped and an update at 11:00 is shown again. Projects missing from
     * the map compare against Instant.MIN and stay.
     */
    fun filterHidden(projects: List<ProjectRequest>, hidden: Map<String, Instant>): List<ProjectRequest> =
        projects.filter { project ->
            (hidden[project.location] ?: Instant.MIN) < project.updatedAt
        }

    /**
     * The returned list is new, but it holds the same project objects, which gain open items
     * through addOpenItem.
     */
    fun attachOpenItems(localItems: List<InstalledItem>, projectsList: List<ProjectRequest>): List<ProjectRequest> {
        val results = projectsList.toMutableList()
        val cache = mutableMapOf<String, List<InstalledItem>>()

        for (project in results) {
            // Projects with no open items are skipped. The host is taken from the first open item
            // only.
            if (project.openItems.isEmpty()) continue
            val host = project.openItems[0].host
            // containsKey guards the lookup, so findItemForHost runs once per distinct host, and
            // an empty result is cached too.
            if (!cache.containsKey(host)) {
                cache[host] = ApplicationManager.findItemForHost(localItems, host)
            }
            // Each matching installed item adds a new entry built from its details. Projects
            // sharing a host each receive the same set.
            cache[host]?.forEach { item ->
                project.addOpenItem(EntryFactory.create(EntryLookup.DEFAULT, item.details))
            }
        }

        return results
    }

    fun unregisterAll(projects: List<ProjectRequest>) {
        for (project in projects) {
            applyLookup(project)
        }
    }

    /**
     * Builds a file path under the project location from two table entries. The result is memoized
     * by absolute path, so a second call for the same file returns the cached request without
     * reading it again.
     */
    private fun resolveLookup(project: ProjectRequest): ProjectLookupRequest {
        val directory = FileUtils.resolveFile(File(project.location), strings[11])
        val lookupFile = FileUtils.resolveFile(directory, strings[8])
        return EventBus2.cache.computeIfAbsent(
            lookupFile.absolutePath,
            ProjectLookupFunction(lookupFile, project)
        )
    }

    private fun applyLookup(project: ProjectRequest) {
        val lookup = resolveLookup(project)
        // Only a non-empty lookup result is added; an equal-to-empty result leaves the project
        // unchanged.
        if (lookup != ProjectLookupRequest.empty()) {
            project.addStatusItem(lookup)
        }
    }

    companion object {
        /**
         * Filled once when the companion is initialized, and indexed by resolveLookup.
         */
        private val strings: Array<String> = decodeStrings()

        // Decodes the packed string table used by this class
        private fun decodeStrings(): Array<String> {
            val decoded = Array(12) { "" }
            var index = 0
            var packed = ""
            var length = "".length
            var chunkLength = '2'.code
            var position = -1
            outer@ while (true) {
                var key = 64
                position++
                var chunk = packed.substring(position, position + chunkLength)
                var state = -1
                while (true) {
                    val value = decodeString(key, decodeChars(chunk))
                    when (state) {
                        0 -> {
                            decoded[index++] = value
                            position += chunkLength
                            if (position < length) {
                                chunkLength = packed[position].code
                            } else {
                                break@outer
                            }
                        }
                        else -> {
                            decoded[index++] = value
                            position += chunkLength
                            if (position < length) {
                                chunkLength = packed[position].code
                                continue@outer
                            }
                            packed = ""
                            length = "".length
                            chunkLength = 8
                            position = -1
                        }
                    }
                    key = 83
                    position++
                    chunk = packed.substring(position, position + chunkLength)
                    state = 0
                }
            }
            return decoded
        }

        /**
         * A chunk of fewer than two characters has its first character xored with 0x52 before
         * decodeString applies its masks.
         */
        private fun decodeChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x52).toChar()
            }
            return chars
        }

        /**
         * Xors each character with key xor a mask chosen by index mod 7, so the masks repeat every
         * seven characters. The result is interned.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var index = 0
            while (true) {
                if (length <= index) {
                    return String(chars).intern()
                }
                val ch = chars[index]
                val mask = when (index % 7) {
                    0 -> 114
                    1 -> 34
                    2 -> 65
                    3 -> 52
                    4 -> 108
                    5 -> 120
                    else -> 82
                }
                chars[index] = (ch.code xor (key xor mask)).toChar()
                index++
            }
        }
    }
}
