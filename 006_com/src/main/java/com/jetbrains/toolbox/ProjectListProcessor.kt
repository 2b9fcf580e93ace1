/*
 * Applies a sequence of steps to lists of ExpiringItem projects. Duplicates are merged by path.
 * Favorite flags are set from a path set. Projects hidden since their last update are dropped.
 * Tool entries are attached from installed items. Each project gets a request read from a
 * per-project file, memoised in a shared cache keyed by absolute path.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.Tool
import com.jetbrains.toolbox.model.ToolEntry
import com.jetbrains.toolbox.model.UrlRequest
import java.io.File
import java.time.Instant
import java.util.Locale
import kotlin.b.pM

class ProjectListProcessor private constructor() {
    /**
     * Removes the projects with the same path
     */
    fun mergeDuplicates(projects: List<ExpiringItem>): List<ExpiringItem> {
        val groups = mutableMapOf<String, MutableList<ExpiringItem>>()
        for (p in projects) {
            // On Windows, paths that differ only in case fall into one group.
            val key = if (SystemInfo.isWindows()) p.path.lowercase(Locale.getDefault()) else p.path
            groups.compute(key, ProjectGroupCollector(p))
        }

        // Yields one item per distinct key, in the order each key was first seen.
        return groups.values.map { group ->
            if (group.size <= 1) {
                pM.d(group).copy()
            } else {

                pM.a(group, ProjectComparator)
                val merged = pM.d(group).copy()

                // Items from index 1 onward are merged into the copy of the chosen item, in list
                // order.
                for (index in 1..<group.size) {
                    val project = group[index]
                    merged.mergeFrom(project)
                }

                // register the first installed entry as a tool
                for (entry in merged.toolEntries) {
                    if (entry.installed) {
                        merged.addTool(Tool(entry.id, entry.channelId))
                        break
                    }
                }

                merged.refresh()

                merged
            }
        }
    }

    fun markFavorites(projects: List<ExpiringItem>, favorites: MutableSet<String>): List<ExpiringItem> {
        // Matches exact paths, with no case folding even on Windows. The items are changed in
        // place and the same list is returned.
        projects.forEach { it.setFavorite(favorites.contains(it.path)) }
        return projects
    }

    fun filterHidden(projects: List<ExpiringItem>, hidden: Map<String, Instant>): List<ExpiringItem> {
        // A project is kept only if updatedAt is strictly later than its hidden instant; unlisted
        // paths compare against Instant.MIN. Hidden at T and updated at T means dropped.
        return projects.filter { (hidden[it.path] ?: Instant.MIN) < it.updatedAt }
    }

    fun attachLocalItems(localItems: List<InstalledItem>, projectsList: List<ExpiringItem>): List<ExpiringItem> {
        // The list is copied, but the items are shared, so addEntry changes the callers' objects.
        val result = projectsList.toMutableList()
        val cache = mutableMapOf<String, List<InstalledItem>?>()
        for (p in result) {
            if (!p.toolEntries.isEmpty()) {
                val toolId = p.toolEntries[0].id
                // containsKey also caches a null lookup, so each tool id is searched at most once.
                if (!cache.containsKey(toolId)) {
                    val items = UpdateManager.findItemForHost(localItems, toolId)
                    cache[toolId] = items
                }
                val l = cache[toolId]

                if (l != null) {
                    for (item in l) {
                        p.addEntry(ToolEntry.create(item.id))
                    }
                }
            }
        }
        return result
    }


    fun refreshProjects(projects: List<ExpiringItem>) {
        for (project in projects) {
            // Goes through the shared instance in LicenseStore, since the constructor is private.
            LicenseStore.projectListProcessor.applyDescriptor(project)
        }

    }

    private fun loadProjectDescriptor(project: ExpiringItem): UrlRequest {
        val projectDir = File(project.path)
        // Reads the file projectDir/strings[1]/strings[6].
        val file = FileUtils.resolveChild(FileUtils.resolveChild(projectDir, strings[1]), strings[6])

        // The loader runs only when this absolute path has no cached entry, so later file changes
        // are not reread.
        return LicenseStore.descriptorCache().computeIfAbsent(file.absolutePath, ProjectConfigLoader(file))
    }

    private fun applyDescriptor(project: ExpiringItem) {
        val request = loadProjectDescriptor(project)
        // An empty result leaves any request already set on the project unchanged.
        if (request != UrlRequest.empty()) {
            project.setRequest(request)
        }
    }

    companion object {

        // encrypted string table, decoded once on class load
        private val strings: Array<String> = decodeStrings()

        /**
         * Same layout as in ProjectConfigLoader: length-prefixed segments from two packed texts
         * fill twelve slots in order.
         */
        private fun decodeStrings(): Array<String> {
            val result = Array(12) { "" }
            var count = 0
            for ((packed, firstLength, key) in listOf(Triple("", '4', 67), Triple("", '2', 106))) {
                var length = firstLength.code
                var pos = 0
                while (true) {
                    result[count++] = decode(key, mask(packed.substring(pos, pos + length)))
                    pos += length
                    if (pos >= packed.length) break
                    length = packed[pos].code
                    pos++
                }
            }
            return result
        }

        /**
         * Only one-char segments get the extra XOR with 0x47.
         */
        private fun mask(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x47).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            val table = intArrayOf(100, 15, 52, 126, 78, 63, 71)
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor table[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
