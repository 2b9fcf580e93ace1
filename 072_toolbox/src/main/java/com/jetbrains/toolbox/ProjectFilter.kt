/*
 * Turns the raw project list into the list that ProjectListManager.refreshItems shows, which calls
 * groupByName, filterUpdated, markSelected, mergeEntries and processAll in that order. groupByName
 * folds same-named projects into one copy, filterUpdated keeps projects newer than their stored
 * timestamp, and markSelected sets the enabled flag. mergeEntries adds tasks from matching app
 * contexts, and processAll links a resolved repository location. Lookup keys come from a string
 * table decoded once when the companion loads. resolveSettings reuses the shared
 * ProjectListManager.pathCache.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import java.util.Locale

class ProjectFilter {
    companion object {
        /**
         * Fourteen entries are decoded at class load; this class reads only indices 4, 7, 8 and
         * 10.
         */
        private val strings = decodeTable("", 12, 12, "", 50, 50)

        // The table is a run of chunks; each chunk after the first is preceded by a char holding its length
        @Suppress("UNCHECKED_CAST")
        private fun decodeTable(
            first: String,
            firstLength: Int,
            firstKey: Int,
            second: String,
            secondLength: Int,
            secondKey: Int
        ): Array<String> {
            // The cast to a non-null array assumes that the two runs together fill all fourteen
            // slots.
            val table = arrayOfNulls<String>(14)
            // The second run starts at the slot after the last one the first run filled.
            val next = decodeChunks(table, 0, first, firstLength, firstKey)
            decodeChunks(table, next, second, secondLength, secondKey)
            return table as Array<String>
        }

        /**
         * The first chunk's length is passed in, and each chunk fills the next slot. The return
         * value is the index after the last written slot. Example: firstLength 3, then a char with
         * code 2, then 2 chars fills two slots from 6 source chars.
         */
        private fun decodeChunks(table: Array<String?>, start: Int, source: String, firstLength: Int, key: Int): Int {
            var index = start
            var offset = 0
            var length = firstLength
            while (true) {
                table[index++] = decodeString(key, prepareChars(source.substring(offset, offset + length)))
                offset += length
                if (offset >= source.length) {
                    return index
                }
                // The char after a chunk is not content; its code is the next chunk's length, so
                // offset then steps past it.
                length = source[offset].code
                offset++
            }
        }

        private fun prepareChars(value: String): CharArray {
            val chars = value.toCharArray()
            // A single-char chunk gets an extra xor with 0x23 before the common decoding.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x23).toChar()
            }
            return chars
        }

        /**
         * Each char is xored with key xor a mask picked by its index modulo 7, so the masks repeat
         * every seven chars; for example, index 8 uses the mask for position 1, which is 21.
         * Interning makes equal entries share one instance.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 110
                    1 -> 21
                    2 -> 8
                    3 -> 22
                    4 -> 91
                    5 -> 61
                    else -> 35
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    fun groupByName(src: List<Project>): List<Project> {
        val groups = mutableMapOf<String, MutableList<Project>>()
        for (item in src) {
            // On Windows names are lowercased with the default locale, so names that differ only
            // in case merge; elsewhere they stay separate. mutableMapOf keeps groups in first-seen
            // order.
            val key = if (AppState.CurrentPlatform.isWindows()) item.name.lowercase(Locale.getDefault()) else item.name
            groups.compute(key, AppendItemFunction(item))
        }

        val selection = mutableListOf<Project>()
        for (group in groups.values) {
            if (group.size > 1) {
                group.sortWith(ItemComparator2.instance)
                // After sorting, the first member is the one kept; the others only contribute
                // their tasks.
                val f = group.first().copy()
                for (e in group.toTypedArray().drop(1)) {
                    f.addTasksFrom(e)
                }
                
                // Only the first pinned task in merged order sets settings to its label and url;
                // if no task is pinned, settings stay as copied.
                for (task in f.tasks) {
                    if (task.isPinned) {
                        f.settings = Collections.objectOf(
                            strings[8] to task.label,
                            strings[7] to task.url
                        )
                        break // Found item, done iterating
                    }
                }
                // This runs after the pinned search because that search reads f.tasks.
                f.clearTasks()
                selection.add(f)
            } else {
                // A single-member group gets no task merging and no settings change.
                val f = group.first().copy()
                selection.add(f)
            }
        }
        return selection
    }

    /**
     * Mutates the given projects in place and returns the same list. A name must match a selected
     * entry exactly, even where grouping ignored case.
     */
    fun markSelected(items: List<Project>, selected: Set<String>): List<Project> {
        for (item in items) {
            item.isEnabled = selected.contains(item.name)
        }
        return items
    }

    fun filterUpdated(src: List<Project>, timestamps: Map<String, Instant>): List<Project> {
        val updated = mutableListOf<Project>()
        for (item in src) {
            // A name with no stored time falls back to Instant.MIN, so the project is kept unless
            // its own timestamp is also MIN; an equal timestamp drops a project.
            val updatedAt = timestamps[item.name] ?: Instant.MIN
            if (updatedAt < item.timestamp) {
                updated.add(item)
            }
        }
        return updated
    }

    /**
     * Builds a new list, but tasks are added to the same project objects. The key is the label of
     * each project's first task, and projects without tasks are skipped. Null results are cached
     * too, because containsKey is checked, so each label is looked up once per call.
     */
    fun mergeEntries(entries: List<AppContext>, items: List<Project>): List<Project> {
        val all = items.toMutableList()
        val cache = mutableMapOf<String, List<AppContext>?>()
        
        for (item in all) {
            if (item.tasks.isEmpty()) continue
            val key = item.tasks[0].label
            if (!cache.containsKey(key)) {
                cache[key] = ToolboxManager.findAppByName(entries, key)
            }
            val current = cache[key]
            current?.forEach { entry ->
                item.addTask(ItemEntry(entry.data))
            }
        }
        return all
    }

    fun processAll(items: List<Project>) {
        for (item in items) {
            applySettings(item)
        }
    }

    /**
     * Builds name/strings[4]/strings[10] relative to the working directory and caches by absolute
     * path. A resolver is built on every call, but computeIfAbsent only uses it on a miss.
     */
    private fun resolveSettings(item: Project): RepoLocation {
        val dir = File(item.name)
        val subdir = dir.resolveFile(strings[4])
        val target = subdir.resolveFile(strings[10])

        return ProjectListManager.pathCache.computeIfAbsent(
            target.absolutePath,
            ManifestFileResolver(target)
        )
    }

    private fun applySettings(item: Project) {
        val details = resolveSettings(item)
        // Only a location different from RepoLocation.getDefault() becomes a link.
        if (details != RepoLocation.getDefault()) {
            item.addLink(details)
        }
    }
}
