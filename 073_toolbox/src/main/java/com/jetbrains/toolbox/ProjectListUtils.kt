/*
 * Prepares lists of AppEntry projects. deduplicate merges entries whose paths match, markFavorites
 * and filterHidden apply user-chosen path sets, attachLocalItems adds matching local builds as
 * open items, and updateProjects hands each entry to ChannelRegistry. resolveConfig reads a
 * per-project config file through ProjectFileResolver and caches the result in
 * ChannelRegistry.infos under the file's absolute path. Several methods change the AppEntry
 * objects they are given instead of copying them.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppChannelInfo
import com.jetbrains.toolbox.serialization.RepoSpec
import com.jetbrains.toolbox.serialization.ToolEntry
import java.io.File
import java.time.Instant
import java.util.Locale

internal class ProjectListUtils {
    fun deduplicate(projects: List<AppEntry>): List<AppEntry> {
        val index = mutableMapOf<String, MutableList<AppEntry>>()
        projects.forEach { project ->
            val key = if (Platform.current.isWindows) project.path.lowercase(Locale.getDefault()) else project.path
            index.compute(key, ProjectMergeFunction(project))
        }
        val deduped = mutableListOf<AppEntry>()
        // Buckets come out in the order each path first appeared, because mutableMapOf keeps
        // insertion order.
        val it: Iterator<MutableList<AppEntry>> = index.values.iterator()
        while (it.hasNext()) {
            val candidates = it.next()
            if (candidates.size > 1) {
                // the first entry after sorting absorbs the open items of the others
                candidates.sortWith(ProjectComparator)
                // The entry that ProjectComparator places first becomes the base, and every other
                // entry in the bucket adds its open items to it.
                val mainProject = candidates.first().duplicate()
                for (i in 1 until candidates.size) mainProject.addOpenItemsFrom(candidates[i])
                val li: Iterator<ToolEntry> = mainProject.openItems.iterator()
                while (li.hasNext()) {
                    val item = li.next()
                    // The first installed open item, in merged order, sets the state; if none is
                    // installed, the state stays as duplicated.
                    if (item.isInstalled) {
                        mainProject.state = AppChannelInfo(item.itemId, item.channelId)
                        break
                    }
                }
                // Open items only serve to pick the state, so the merged entry leaves with none.
                mainProject.clearOpenItems()
                deduped.add(mainProject)
            } else {
                // Single entries are also duplicated, so every returned element comes from
                // duplicate().
                deduped.add(candidates.first().duplicate())
            }
        }
        return deduped
    }

    fun markFavorites(projects: List<AppEntry>, favorites: Set<String>): List<AppEntry> {
        val it: Iterator<AppEntry> = projects.iterator()
        while (it.hasNext()) {
            val project = it.next()
            // Entries are changed in place: expanded becomes true for favorite paths and false for
            // all others, overwriting any earlier value.
            project.expanded = favorites.contains(project.path)
        }
        return projects
    }

    fun filterHidden(projects: List<AppEntry>, hidden: Map<String, Instant>): List<AppEntry> {
        val it: Iterator<AppEntry> = projects.iterator()
        val result = mutableListOf<AppEntry>()
        while (it.hasNext()) {
            val project = it.next()
            // An entry stays only if its timestamp is strictly later than its hide instant: hidden
            // at 10:00, a 10:00 entry is dropped and a 10:01 entry is kept. A path that is not
            // hidden falls back to Instant.MIN.
            if ((hidden[project.path] ?: Instant.MIN) < project.timestamp) result.add(project)
        }
        return result
    }

    fun attachLocalItems(localItems: List<BuildInfo>, projectsList: List<AppEntry>): List<AppEntry> {
        // Only the list is copied; the entries are the same objects and receive the new open
        // items.
        val project = projectsList.toMutableList()

        // matching local builds, looked up once per item id
        val builds = mutableMapOf<String, List<BuildInfo>?>()

        project.forEach { project ->
            if(project.openItems.isEmpty()) return@forEach
            val toolEntry: ToolEntry = project.openItems[0]
            val itemId = toolEntry.itemId
            if (!builds.containsKey(itemId)) builds[itemId] = ApplicationManager.findMatchingItem(localItems, itemId)

            // Each matching build adds one new open item made from its settings.
            builds[itemId]?.forEach { project.addOpenItem(ToolEntry.fromItem(it.settings)) }
        }
        return project
    }

    fun updateProjects(projects: List<AppEntry>) {
        projects.forEach { project -> ChannelRegistry.updateInfo(project) }
    }

    private fun resolveConfig(project: AppEntry): RepoSpec {
        // The config file sits two levels below the project directory.
        val configFile = File(project.path)
            .resolveChild(strings[2])
            .resolveChild(strings[10])
        // The resolver runs only when the path is not yet cached, and an empty result is cached as
        // well, so each file is read at most once while its entry stays.
        return ChannelRegistry.infos.computeIfAbsent(configFile.absolutePath, ProjectFileResolver(configFile))
    }

    private fun applyConfig(project: AppEntry) {
        val toolbox: RepoSpec = resolveConfig(project)
        // An empty spec is never added to the project.
        if (toolbox != RepoSpec.FACTORY.empty) project.addInfo(toolbox)
    }

    companion object {
        // strings are kept encoded and decoded once when the class loads
        private val strings: Array<String> = decodeStrings()

        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            // Twelve slots hold the chunks of both blocks in order.
            val decoded = arrayOfNulls<String>(12)
            var count = 0
            // every chunk after the first one of a block is prefixed by its length
            for ((block, firstLength, key) in listOf(Triple("", 6, 17), Triple("", 6, 106))) {
                var length = firstLength
                var pos = 0
                while (true) {
                    decoded[count++] = decodeChunk(key, prepareChunk(block.substring(pos, pos + length)))
                    pos += length
                    if (pos >= block.length) break
                    length = block[pos].code
                    pos++
                }
            }
            return decoded as Array<String>
        }

        private fun prepareChunk(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            // Single-character chunks get an extra xor with 0x1c first.
            if (chars.size < 2) chars[0] = (chars[0].code xor 0x1c).toChar()
            return chars
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 73
                    1 -> 89
                    2 -> 50
                    3 -> 87
                    4 -> 72
                    5 -> 123
                    else -> 28
                }
                // For key 17 at position 0 the combined mask is 17 xor 73 = 88.
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
