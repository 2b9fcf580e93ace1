/*
 * Supplies the steps ProjectListManager chains to build its project list. deduplicate collapses
 * same-named projects into copies, filterUpdated drops projects not newer than their stored
 * timestamp, and applyStates links each project to a VcsRepository cached in
 * ProjectListManager.stateByPath. markSelected, attachEntries and applyStates mutate the projects
 * they receive rather than copying them.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import java.util.Locale

class ProjectListProcessor {

    fun deduplicate(all: List<ProjectInfo>) : List<ProjectInfo>  {
        val grouped = mutableMapOf<String, MutableList<ProjectInfo>>()

        all.forEach {
            // On Windows names group case-insensitively, so "Foo" and "foo" merge; elsewhere they
            // stay separate. The map keeps first-seen order for the output.
            grouped.compute(
                if (Platform.isWindows) it.name.lowercase(Locale.getDefault())
                else it.name
            ) { _, set ->
                set?.apply { add(it) } ?: mutableListOf(it)
            }
        }

        val deduplicated = mutableListOf<ProjectInfo>()

        grouped.values.forEach { items ->
            if (items.size > 1) {
                // After sorting with ItemComparator, a copy of the first item absorbs the rest
                // through addProjects.
                items.sortWith(ItemComparator.instance)
                items.first().copy().apply {
                    for (index in 1 until items.size) {
                        addProjects(items.toTypedArray()[index])
                    }
                    // The first featured item's title and description are set as a JSON object,
                    // then all items are cleared.
                    for (item in getItems()) {
                        if (item.getFeatured()) {
                            set(
                                jsonObjectOf(
                                    strings[10] to item.getTitle(),
                                    strings[5] to item.getDescription()
                                )
                            )
                            break
                        }
                    }
                    clearItems()
                    deduplicated.add(this)
                }
            } else {
                // Single entries are also passed through copy(), so every output comes from
                // copy().
                deduplicated.add(items.first().copy())
            }
        }
        return deduplicated
    }

    fun attachEntries(entries: List<Installation>, projects: List<ProjectInfo>): List<ProjectInfo> {
        val cloned = projects.toMutableList()
        val entryGroups = mutableMapOf<String, List<Installation>>()
        for (project in cloned) {
            // Projects without items are skipped; the first item's title is the tool id, and
            // findInstalled runs once per id thanks to entryGroups.
            if (project.getItems().isEmpty()) continue
            val toolId = project.getItems()[0].getTitle()
            if (entryGroups.containsKey(toolId).not()) {
                entryGroups[toolId] = UpdateManager.Companion.findInstalled(entries, toolId)
            }
            entryGroups[toolId]?.forEach { entry: Installation ->
                project.addItem(ProductEntry2(entry.source))
            }
        }
        return cloned
    }

    fun markSelected(projects: List<ProjectInfo>, selected: Set<String>): List<ProjectInfo> {
        // Sets the open flag on every project in place, true only when its name is in selected.
        projects.forEach { it.setOpen(selected.contains(it.name)) }
        return projects
    }

    fun filterUpdated(projects: List<ProjectInfo>, timestamps: Map<String, Instant>): List<ProjectInfo> {
        val filtered: MutableList<ProjectInfo> = ArrayList<ProjectInfo>()
        for (project in projects) {
            // Keeps only strictly newer projects: stored 10:00 with project 10:00 is dropped,
            // 10:05 is kept. A missing name defaults to Instant.MIN, so it is kept unless its
            // timestamp is also MIN.
            if ((timestamps[project.name] ?: Instant.MIN) < project.timestamp) {
                filtered.add(project)
            }
        }
        return filtered
    }

    fun applyStates(projects: List<ProjectInfo>) {
        projects.forEach { applyState(it) }
    }

    private fun applyState(project: ProjectInfo) {
        val projectState = resolveState(project)
        // Projects resolving to VcsRepository.default get no link.
        if (projectState != VcsRepository.default) {
            project.addLink(projectState)
        }
    }

    private fun resolveState(project: ProjectInfo): VcsRepository {
        val projectRoot = File(project.name)
        val toolboxState = projectRoot.child(strings[9])
        val manifestFile = toolboxState.child(strings[3])
        // The manifest path is built from the project name plus two fixed segments.
        // computeIfAbsent reuses any cached repository, so fromDirectory runs once per path and
        // later disk changes are not re-read.
        return ProjectListManager.stateByPath.computeIfAbsent(manifestFile.absolutePath) {
            VcsRepository.fromDirectory(
                manifestFile
            )
        }
    }

    companion object {
        private val strings: Array<String> = unpackStrings()

        // Each literal packs several parts; every part after the first is preceded by a char holding its length
        @Suppress("UNCHECKED_CAST")
        private fun unpackStrings(): Array<String> {
            val result = arrayOfNulls<String>(14)
            var index = 0
            // Fills 14 slots across both literals; each later part's length is the code of the
            // char before it.
            for ((packed, firstLength, key) in listOf(Triple("", 8, 3), Triple("", 50, 76))) {
                var length = firstLength
                var offset = 0
                while (true) {
                    result[index++] = decodeChars(key, toChars(packed.substring(offset, offset + length)))
                    offset += length
                    if (offset >= packed.length) break
                    length = packed[offset].code
                    offset++
                }
            }
            return result as Array<String>
        }

        private fun toChars(part: String): CharArray {
            val chars = part.toCharArray()
            if (chars.size < 2) {
                // One-char parts get an extra xor with 0x58.
                chars[0] = (chars[0].code xor 0x58).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every 7 positions; e.g. key 76 at i = 3 uses 76 xor 65 = 13.
                val mask = when (i % 7) {
                    0 -> 18
                    1 -> 113
                    2 -> 46
                    3 -> 65
                    4 -> 27
                    5 -> 26
                    else -> 88
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
