/*
 * Post-processes project lists: merges entries sharing a path, marks pinned ones, drops hidden
 * ones, attaches matching local feed items and hands projects to a sync processor. Each public
 * step takes a list and returns a list. A private helper resolves a project's remote through a
 * shared cache owned by DiagnosticsLogger, so each config file is read at most once while its
 * entry is cached.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ApplicationChannel
import com.jetbrains.toolbox.model.GitRemote
import com.jetbrains.toolbox.model.ItemData
import com.jetbrains.toolbox.model.ItemDataFactory
import java.io.File
import java.time.Instant
import java.util.Locale

class ProjectListProcessor private constructor() {

    /**
     * Groups by path in first-seen order, then builds one project per group. A group of two or
     * more is sorted, the first element's duplicate() becomes the base and the rest are merged
     * into it. Example on Windows: paths "A", "a", "B" give two groups, and "A" and "a" are
     * merged.
     */
    fun mergeDuplicates(projects: List<Project>): List<Project> {
        val out = mutableListOf<Project>()
        val projectsByPath = linkedMapOf<String, MutableList<Project>>()

        projects.forEach { project ->
            val pathKey: String = if (Settings.instance.isWindows()) {
                project.getPath().lowercase(Locale.getDefault())
            } else project.getPath()

            projectsByPath.compute(
                pathKey,
                ProjectListAccumulator(project)
            )
        }
        for (duplicates in projectsByPath.values) {
            if (duplicates.size > 1) {
                // The sort decides which project serves as the base for the merge.
                duplicates.sortWith(ProjectComparator2)
                val project = duplicates.first().duplicate()
                for (i in 1 until duplicates.size) {
                    project.mergeWith(duplicates[i])
                }
                // Only the first installed open item adds a channel, because of the break. Open
                // items are cleared after the loop, since the loop reads them.
                for (openItem in project.getOpenItems()) {
                    if (openItem.isInstalled()) {
                        project.addChannel(
                            ApplicationChannel(
                                openItem.getId(),
                                openItem.getChannelId()
                            )
                        )
                        break
                    }
                }
                project.clearOpenItems()
                out.add(project)
            } else {
                val item = duplicates.first().duplicate()
                out.add(item)
            }
        }
        return out
    }

    /**
     * Sets the pinned flag by exact path membership on the same project objects and returns the
     * same list.
     */
    fun markFavorites(
        projects: List<Project>,
        favorites: Set<String>
    ): List<Project> {
        projects.forEach { project ->
            project.setPinned(favorites.contains(project.getPath()))
        }
        return projects
    }

    /**
     * Keeps a project only if its hide time is strictly before its last-opened time. Example:
     * hidden at t=5, opened at t=3 means dropped, opened at t=7 means kept. A path absent from
     * hidden uses Instant.MIN, so the project is kept unless its last-opened time is also MIN.
     */
    fun excludeHidden(
        projects: List<Project>,
        hidden: Map<String, Instant>
    ): List<Project> {
        return projects.mapNotNull {
            val hideTime = hidden.get(it.getPath()) ?: Instant.MIN
            if (hideTime < it.getLastOpened()) it else null
        }
    }

    fun attachLocalItems(
        localItems: List<FeedItem>,
        projectsList: List<Project>
    ): List<Project> {
        // toList copies only the list; the projects in it are shared with the input and changed by
        // addItem.
        val out = projectsList.toList()
        // Keyed by the first open item's id, so findItemForHost runs once per id. Null results are
        // cached too, because the check uses containsKey rather than the value.
        val nodeItemCache = linkedMapOf<String, List<FeedItem>?>()

        for (project in out) {
            if (!project.getOpenItems().isEmpty()) {
                val nodeId = project.getOpenItems()[0].getId()
                if (!nodeItemCache.containsKey(nodeId)) {
                    nodeItemCache.put(nodeId, LinkRouter.findItemForHost(localItems, nodeId))
                }
                val feedItem = nodeItemCache[nodeId]
                if (feedItem != null) {
                    for (feedItem2 in feedItem) {
                        project.addItem(
                            ItemDataFactory.createItem(
                                ItemData.itemFactory,
                                feedItem2.getBaseItem()
                            )
                        )
                    }
                }
            }
        }
        return out
    }

    /**
     * Hands each project, in list order, to the processor held by DiagnosticsLogger.
     */
    fun syncProjects(projects: List<Project>) {
        projects.forEach {
            DiagnosticsLogger.processor.syncProject(it)
        }
    }

    /**
     * Builds the file path from the project directory and two table entries. The reader runs only
     * when the absolute path is not yet in the shared cache.
     */
    private fun resolveProjectInfo(project: Project): GitRemote {
        val dir = File(project.path)
        val projectFile = dir
            .let { FileUtils.resolveFile(it, strings[11]) }
            .let { FileUtils.resolveFile(it, strings[2]) }

        return DiagnosticsLogger.getRemoteCache()
            .computeIfAbsent(
                projectFile.absolutePath,
                ProjectConfigReader(projectFile, project)
            )
    }

    private fun syncProject(project: Project,) {
        val info = resolveProjectInfo(project)
        // GitRemote.default means nothing was found or reading failed, so the project's current
        // remote is left as it is.
        if(info != GitRemote.default) {
            project.setRemote(info)
        }
    }

    companion object {
        private val strings: Array<String> = unpackStrings()

        // Decodes the string table: two blobs of length-prefixed segments, each with its own seed.
        private fun unpackStrings(): Array<String> {
            // Twelve slots; the segment count across both blobs must match, or an index goes out
            // of range or a null slot reaches the cast.
            val out = arrayOfNulls<String>(12)
            var count = 0
            var blob = ""
            var seed = 119
            var len = '2'.code
            var pos = -1
            var secondBlob = false
            while (true) {
                pos++
                out[count++] = decode(seed, mask(blob.substring(pos, pos + len)))
                pos += len
                if (pos < blob.length) {
                    len = blob[pos].code
                    continue
                }
                // The loop stops after the second blob has been read through.
                if (secondBlob) break
                secondBlob = true
                blob = ""
                seed = 113
                len = '\n'.code
                pos = -1
            }
            @Suppress("UNCHECKED_CAST")
            return out as Array<String>
        }

        /**
         * Only single-char segments get the extra xor.
         */
        private fun mask(segment: String): CharArray {
            val chars = segment.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        /**
         * Each char is xored with the seed combined with a key that cycles by position mod 7; the
         * result is interned.
         */
        private fun decode(seed: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val key = when (i % 7) {
                    0 -> 56
                    1 -> 60
                    2 -> 41
                    3 -> 87
                    4 -> 60
                    5 -> 94
                    else -> 25
                }
                chars[i] = (chars[i].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }
}
