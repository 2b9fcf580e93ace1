/*
 * Shapes a list of projects: it merges entries that share a path, marks favorites, drops hidden
 * ones, attaches local items found for each project's first descriptor id, and refreshes projects
 * through ProjectsRepository. mergeDuplicates, filterHidden and attachLocalItems return new lists,
 * while markFavorites sets flags in place and returns the same list, so calls can be chained. The
 * private helpers read a project's config file through ProjectFileReader, and the result is stored
 * in ProjectsRepository.registry under the file's absolute path.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.AppChannelEntry
import com.jetbrains.toolbox.model.ItemDescriptor
import com.jetbrains.toolbox.model.ProjectDescriptor
import java.io.File
import java.time.Instant
import java.util.Locale

class ProjectListProcessor private constructor() {
    fun mergeDuplicates(projects: List<Project>): MutableList<Project> {
        val groups = mutableMapOf<String, MutableList<Project>>()
        for (project in projects) {
            // On Windows paths are lowercased for grouping, so C:\Work and c:\work fall into one
            // group.
            val p = if (AppEnvironment.instance.isWindows) project.path.lowercase(Locale.getDefault()) else project.path
            // ProjectAppender starts a list for a new path and appends to it after that, so each
            // group keeps the input order.
            groups.compute(p, ProjectAppender(project))
        }
        val result = mutableListOf<Project>()
        // mutableMapOf keeps insertion order, so groups come out in the order each path first
        // appeared.
        for (group in groups.values) {
            if (group.size > 1) {
                group.sortWith(ProjectComparator)
                val last = group.last().copy()
                for (i in 1 until group.size) {
                    last.merge(group.toTypedArray()[i])
                }
                // Only the first selected descriptor adds a channel entry, built from its id and
                // channel.
                for (descriptor in last.descriptors) {
                    if (descriptor.isSelected) {
                        last.add(AppChannelEntry(descriptor.id, descriptor.channel))
                        break
                    }
                }
                last.normalize()
                result.add(last)
            } else {
                result.add(group.last().copy())
            }
        }
        return result
    }

    fun markFavorites(projects: MutableList<Project>, favorites: Set<String>): MutableList<Project> {
        for (project in projects) {
            // Every project is set to true or false, so flags from an earlier call are
            // overwritten; the match uses the exact path.
            project.markFavorite(favorites.contains(project.path))
        }
        return projects
    }

    fun filterHidden(projects: MutableList<Project>, hidden: Map<String, Instant>): MutableList<Project> {
        val result = arrayListOf<Project>()
        for (project in projects) {
            val h = hidden[project.path] ?: Instant.MIN
            // A project stays only if it was hidden strictly before it was last opened: hidden at
            // second 100, it is kept when opened at 150 and dropped when opened at 100 or 50.
            // Paths that were never hidden compare as Instant.MIN.
            if (h.compareTo(project.lastOpened) < 0) {
                result.add(project)
            }
        }
        return result
    }

    fun attachLocalItems(localItems: MutableList<ToolboxItem>, projectsList: List<Project>): MutableList<Project> {
        val projects = projectsList.toMutableList()
        val hostMap = mutableMapOf<String, List<ToolboxItem>?>()
        for (project in projects) {
            // Projects without descriptors stay in the result unchanged.
            if (project.descriptors.isEmpty()) continue
            val hostName = project.descriptors[0].id
            // The in-check also caches null lookups, so findItemForHost runs once per distinct
            // host id.
            if (hostName !in hostMap) {
                hostMap[hostName] = ApplicationManager.findItemForHost(localItems, hostName)
            }
            hostMap[hostName]?.forEach { item ->
                project.add(ItemDescriptor.create(item.id))
            }
        }
        return projects
    }

    fun refreshAll(projects: List<Project>) {
        for (project in projects) {
            ProjectsRepository.refresh(project)
        }
    }

    private fun resolveConfig(project: Project): ProjectDescriptor {
        val projectDir = File(project.path)
        val projectsDir = FileCopier.resolve(projectDir, strings[10])
        val configFile = FileCopier.resolve(projectsDir, strings[2])
        // computeIfAbsent runs ProjectFileReader only when no entry exists for this absolute path;
        // later calls reuse the stored descriptor.
        return ProjectsRepository.registry.computeIfAbsent(configFile.absolutePath, ProjectFileReader(configFile, project))
    }

    private fun applyConfig(project: Project) {
        val descriptor = resolveConfig(project)
        // The empty descriptor, which the reader returns for a missing or unreadable file, leaves
        // the project unchanged.
        if (descriptor != ProjectDescriptor.empty()) {
            project.applyDescriptor(descriptor)
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from two encoded blocks of length-prefixed chunks.
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(12)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 12
            var offset = -1
            var key = 104
            var lastPart = false
            while (true) {
                // Offset starts at -1, so this increment puts the first read at 0; for later
                // chunks it steps past the char that gave the chunk length.
                offset++
                table[count++] = decode(key, unmask(encoded.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = encoded[offset].code
                    continue
                }
                if (lastPart) break
                encoded = ""
                length = encoded.length
                chunkLength = 4
                offset = -1
                key = 19
                lastPart = true
            }
            return table as Array<String>
        }

        private fun unmask(value: String): CharArray {
            val chars = value.toCharArray()
            // Only single-char chunks get the extra XOR with 0x23 before decode.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x23).toChar()
            }
            return chars
        }

        private fun decode(seed: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 36
                    1 -> 45
                    2 -> 94
                    3 -> 49
                    4 -> 12
                    5 -> 61
                    else -> 35
                }
                chars[index] = (chars[index].code xor (seed xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
