/*
 * Prepares the toolbox project list. It merges entries that share a channel path, marks favorites,
 * drops hidden entries, attaches matching installed tools and reloads repository info from a file
 * under each project's directory. The list steps each take and return a mutable list. Repository
 * lookups are cached in ProjectListManager.infoMap through ProjectInfoLoader.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.ApplicationChannel
import com.jetbrains.toolbox.serialization.ToolItem
import com.jetbrains.toolbox.serialization.VcsRepository
import java.io.File
import java.time.Instant
import java.util.Locale

object ProjectListProcessor {
    // String table: length-prefixed records packed into two blobs, each decoded with its own key
    private val strings = run {
        val ss = Array(12) { "" }
        var i = 0
        val blobs = arrayOf("", "")
        val firstLengths = intArrayOf('\t'.code, '5'.code)
        val keys = intArrayOf(68, 96)
        for (part in blobs.indices) {
            val s = blobs[part]
            var c = firstLengths[part]
            var pos = 0
            // The first record's length comes from firstLengths. Each later record is preceded by
            // one char whose code is its length, and i keeps counting across both blobs into the
            // 12-slot array.
            while (true) {
                ss[i++] = decode(keys[part], prepareChars(s.substring(pos, pos + c)))
                pos += c
                if (pos >= s.length) {
                    break
                }
                c = s[pos].code
                pos++
            }
        }
        ss
    }

    fun mergeByName(projects: MutableList<ToolboxItem>): MutableList<ToolboxItem> {
        // LinkedHashMap keeps groups in the order their first member appears, and ProjectMerger
        // appends each item to its group's list. On Windows the key is lowercased, so C:\Proj and
        // c:\proj fall into one group.
        val groupedProjects = LinkedHashMap<String, MutableList<ToolboxItem>>()
        projects.forEach {
            val name = if (OsInfo.isWindowsOs) it.channel.lowercase(Locale.getDefault()) else it.channel
            groupedProjects.compute(name, ProjectMerger(it))
        }

        val mergedEntries = mutableListOf<ToolboxItem>()
        groupedProjects.values.forEach {
            // For a group of two or more, the entry sorted first by ProjectComparator is copied as
            // the base and the open items of the rest are added to it. usedState takes the id and
            // channelId of the first installed open item; if none is installed, the copied value
            // stays.
            if (it.size > 1) {
                it.sortWith(ProjectComparator)
                val item = it.first().copy()
                for (i in 1 until it.size) {
                    item.addOpenItemsFrom(it[i])
                }

                run loop@ {
                    item.openItems.forEach { openItem ->
                        if (openItem.isInstalled) {
                            item.usedState = ApplicationChannel(openItem.id, openItem.channelId)
                            return@loop
                        }
                    }
                }

                item.clearOpenItems()
                mergedEntries.add(item)
            } else {
                mergedEntries.add(it.first().copy())
            }
        }
        return mergedEntries
    }

    fun markFavorites(projects: MutableList<ToolboxItem>, favorites: Set<String>): MutableList<ToolboxItem> {
        projects.forEach {
            it.isExpanded = favorites.contains(it.channel)
        }
        return projects
    }

    fun filterHidden(projects: MutableList<ToolboxItem>, hidden: Map<String, Instant>) = projects.filter {
        // Channels that were never hidden default to Instant.MIN, so their items are kept unless
        // installedAt is Instant.MIN itself. For example, a channel hidden at t=100 drops an item
        // installed at 50 and keeps one installed at 150.
        val hiddenAt = hidden.getOrDefault(it.channel, Instant.MIN)
        hiddenAt < it.installedAt
    }.toMutableList()

    fun attachLocalItems(
        localItems: MutableList<InstalledTool>,
        projectsList: MutableList<ToolboxItem>
    ): MutableList<ToolboxItem> {
        val list = projectsList.toMutableList()
        // Caches findItemForHost per open-item id, including null results (hence containsKey), so
        // each id is searched once. Only a project's first open item is used.
        val lookup = mutableMapOf<String, MutableList<InstalledTool>?>()
        for (project in list) {
            if (project.openItems.isNotEmpty()) {
                val id = project.openItems[0].id
                if (!lookup.containsKey(id)) {
                    lookup[id] = UpdateManager.findItemForHost(localItems, id)
                }
                lookup[id]?.forEach { item ->
                    val toolItem = ToolItem.createFromItem(item.settings)
                    project.addEntry(toolItem)
                }
            }
        }
        return list
    }

    fun reloadAll(projects: MutableList<ToolboxItem>) {
        projects.forEach {
            reloadInfo(it)
        }
    }

    private fun lookupInfo(project: ToolboxItem): VcsRepository {
        val dir = File(project.channel)
        val subDir = resolveChild(dir, strings[4])
        val infoFile = resolveChild(subDir, strings[8])
        // Keyed on the absolute path, so each info file is parsed only once while it stays cached.
        return ProjectListManager.infoMap.computeIfAbsent(infoFile.absolutePath, ProjectInfoLoader(infoFile))
    }

    private fun reloadInfo(project: ToolboxItem) {
        val info = lookupInfo(project)
        // Only a non-default result is applied, so a project keeps its current repository when the
        // file gives no match.
        if (info != VcsRepository.default) {
            project.setRepository(info)
        }
    }

    private fun prepareChars(s: String): CharArray {
        val cs = s.toCharArray()
        if (cs.size < 2) {
            cs[0] = (cs[0].code xor 0x6e).toChar()
        }
        return cs
    }

    private fun decode(key: Int, cs: CharArray): String {
        for (index in cs.indices) {
            val mask = when (index % 7) {
                0 -> 63
                1 -> 83
                2 -> 38
                3 -> 41
                4 -> 21
                5 -> 92
                else -> 110
            }
            cs[index] = (cs[index].code xor (key xor mask)).toChar()
        }
        return String(cs).intern()
    }
}
