/*
 * Reshapes lists of ProjectState in several ways. It merges entries that share a version key,
 * attaches matching InstalledTool items, keeps entries newer than their recorded download time,
 * flags selected entries, and adds labels parsed from a file under each entry's version path.
 * Grouping keeps first-seen order through LinkedHashMap. Labels come from the shared map returned
 * by getTypes, keyed by absolute file path, so each file is parsed once. A companion string table,
 * filled when the class loads, supplies the state keys and path segments.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import java.util.LinkedHashMap
import java.util.Locale

class ItemListFilter private constructor() {
    /**
     * Groups entries by version, lowercased on Windows, so "C:\A" and "c:\a" become one group
     * there. Each group with several entries is sorted with EntryComparator, and the others are
     * added into a duplicate of the first one.
     */
    fun dedupeByName(state: List<ProjectState>): List<ProjectState> {
        val byName = LinkedHashMap<String, MutableList<ProjectState>>()
        for (entry in state) {
            val displayKey = if (PlatformInfo.PlatformChecks.isWindows) entry.version.lowercase(Locale.getDefault()) else entry.version
            byName.compute(
                displayKey,
                NamedItemAccumulator(
                    entry
                )
            )
        }
        val result: MutableList<ProjectState> = ArrayList()
        for (group in byName.values) {
            if (group.size > 1) {
                group.sortWith(EntryComparator)
                val keeper = group.first().duplicate()
                for (i in 1..<group.size) {
                    keeper.addAll(group[i])
                }

                for (item in keeper.items) {
                    if (item.isEnabled) {
                        // Only the first enabled item's name and location are recorded; if no item
                        // is enabled, the merged state is left as copied.
                        keeper.setState(objectOf(strings[13] to item.name, strings[8] to item.location))
                        break
                    }
                }
                keeper.sortItems()
                result.add(keeper)
            } else {
                // Single-entry groups also go through duplicate(), as merged groups do.
                result.add(group.first().duplicate())
            }
        }
        return result
    }

    /**
     * Uses each tree's first item name as the key and caches findMatching per key, so trees with
     * the same first name query it once. Trees with no items are skipped. The trees are changed in
     * place; only the outer list is new.
     */
    fun attachMatchingItems(entries: List<InstalledTool>, trees: List<ProjectState>): List<ProjectState> {
        val merged = trees.toMutableList()
        val byKey: MutableMap<String, List<InstalledTool>> = LinkedHashMap()
        for (tree in merged) {
            val items = tree.items
            if (items.isEmpty()) continue
            val key = tree.items[0].name
            if (!byKey.containsKey(key)) {
                byKey[key] = UpdateManager.findMatching(entries, key)
            }
            val installed = byKey[key]
            if (installed != null) {
                for (entry in installed) {
                    tree.addItem(ToolboxItemKey(entry.info))
                }
            }
        }
        return merged
    }

    /**
     * Keeps entries created after their version's download time. For example, a download at 10:00
     * and a creation at 10:05 keeps the entry. A version with no download uses Instant.MIN, so it
     * is kept unless createdAt is also Instant.MIN.
     */
    fun filterOutdated(candidates: List<ProjectState>, downloads: Map<String, Instant>): List<ProjectState> {
        val outdated: MutableList<ProjectState> = ArrayList()
        for (tree in candidates) {
            val cutoff: Instant = downloads[tree.version] ?: Instant.MIN
            if (cutoff < tree.createdAt) {
                outdated.add(tree)
            }
        }
        return outdated
    }

    /**
     * Overwrites isEnabled on every entry, including setting it to false, and returns the same
     * list.
     */
    fun markSelected(state: List<ProjectState>, selected: Set<String>): List<ProjectState> {
        for (entry in state) {
            entry.isEnabled = selected.contains(entry.version)
        }
        return state
    }

    private fun applyCache(entry: ProjectState) {
        val label = cacheFor(entry)
        if (label != VcsRepoRef.empty) entry.addLabel(label)
    }

    fun applyEach(state: List<ProjectState>) {
        for (entry in state) {
            applyCache(entry)
        }
    }

    /**
     * Builds the file path as the version directory plus two table segments. computeIfAbsent runs
     * ManifestLineParser only the first time a path is seen.
     */
    private fun cacheFor(entry: ProjectState): VcsRepoRef {
        val root = File(entry.version)
        val logFile = FileUtils.resolveFile(FileUtils.resolveFile(root, strings[1]), strings[5])
        return getTypes().computeIfAbsent(logFile.absolutePath, ManifestLineParser(logFile))
    }

    companion object {
        /**
         * Fourteen slots; this class reads indices 1, 5, 8 and 13.
         */
        private val strings: Array<String?>

        private fun prepareChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x50).toChar()
            }
            return chars
        }

        /**
         * XORs each char with key xor a mask chosen from seven values by index modulo 7, then
         * interns the result.
         */
        private fun decodeChars(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val c = chars[i]
                val mask = when (i % 7) {
                    0 -> 0x37
                    1 -> 0x2B
                    2 -> 0x26
                    3 -> 0x42
                    4 -> 0x32
                    5 -> 0x4B
                    else -> 0x50
                }
                chars[i] = (c.code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        init {
            val decoded = arrayOfNulls<String>(14)
            var index = 0
            var encoded = ""
            var length = encoded.length
            var segmentLength = '\b'
            var position = -1
            var key = 24
            var secondTable = false
            // Each segment is preceded by a char holding its length; the second table uses its own key.
            while (true) {
                position++
                val segment = encoded.substring(position, position + segmentLength.code)
                decoded[index++] = decodeChars(key, prepareChars(segment))
                position += segmentLength.code
                if (position < length) {
                    segmentLength = encoded[position]
                    continue
                }
                // After the first encoded run ends, the loop switches to the second with key 12,
                // and it stops once that run ends.
                if (secondTable) {
                    break
                }
                encoded = ""
                length = encoded.length
                segmentLength = '5'
                position = -1
                key = 12
                secondTable = true
            }
            strings = decoded
        }
    }
}
