/*
 * Keeps a project list built from a catalog of installed tools and remote product entries. A
 * change in either catalog list, or a call to forceUpdate, starts a background rebuild.
 * collectItems merges the installed tools with remote products whose names are not already
 * installed, and buildItems reads each existing project file, using the timestamped cache when it
 * is current. The new list is stored under the lock before the change reason is emitted, so an
 * observer that calls getItemList after an event sees the new list.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock

import javax.xml.parsers.DocumentBuilderFactory

import kotlin.concurrent.withLock

import org.tinylog.Za.ZVk

class LocalItemRepository(private var cache: LockedCache) : ItemHolder() {
    /**
     * These hold the last catalog lists seen, and update compares against them by list equality to
     * decide whether anything changed.
     */
    private val localEntries = AtomicReference<List<FileEntry>>(emptyList())
    private val remoteEntries = AtomicReference<List<ProductInfo>>(emptyList())
    /**
     * Serializes whole rebuilds, so two background tasks cannot interleave collecting and storing
     * items.
     */
    private val lock = ReentrantLock()

    override fun update(catalog: EntryCatalog) {
        var change = ChangeType.NO_REASON

        val newLocalEntries = catalog.getLocalEntries()
        if (newLocalEntries != this.localEntries.get()) {
            this.localEntries.set(newLocalEntries)
            change = ChangeType.LOCAL_ENTRIES_CHANGED
        }

        val newRemoteEntries = catalog.getRemoteEntries()
        if (newRemoteEntries != this.remoteEntries.get()) {
            this.remoteEntries.set(newRemoteEntries)
            // When both lists differ the reason becomes LOCAL_AND_REMOTE_ENTRIES_CHANGED; when
            // only the remote list differs it is REMOTE_ENTRIES_CHANGED.
            change = if (change == ChangeType.LOCAL_ENTRIES_CHANGED) {
                ChangeType.LOCAL_AND_REMOTE_ENTRIES_CHANGED
            } else {
                ChangeType.REMOTE_ENTRIES_CHANGED
            }
        }

        // An unchanged catalog triggers neither a rebuild nor an event.
        if (change != ChangeType.NO_REASON) {
            notifyChange(change)
        }
    }

    override fun forceUpdate() {
        // Rebuilds and emits even when the catalog is unchanged.
        notifyChange(ChangeType.FORCED_UPDATE)
    }

    private fun collectItems(path: String): List<ProjectState> {
        val xmls = ArrayList<InstalledTool>()
        // platformBuild maps each local entry key to the build read from its config, and
        // mapForParsedBuild maps an installed tool's path to the entry's path value; empty values
        // are left out of both maps.
        val platformBuild = HashMap<ProductInfo2, String>()
        val mapForParsedBuild = LinkedHashMap<String, String>()

        for (localEntry in this.localEntries.get()) {
            val installed = localEntry.installedTool
            xmls.add(installed)
            val pathValue = localEntry.path
            if (pathValue.isNotEmpty()) {
                mapForParsedBuild[installed.path] = pathValue
            }

            val config = localEntry.config
            // Reads a nested string from the config, and an empty result leaves this entry without
            // a platform build.
            val build = config.Zc(strings[12])
                    .asObjectOrEmpty().Zc(strings[13])
                    .asStringOrDefault()
            if (build.isNotEmpty()) {
                platformBuild[localEntry.key] = build
            }
        }

        // Remote products whose name matches an installed tool are dropped here.
        val low = collectModules(xmls, this.remoteEntries.get())

        ZVk.Zd(strings[17])
        val items = try {
            // Installed tools are processed first with both maps, while remote products get an
            // empty parsed-build map and are keyed with an empty build string.
            buildItems(path, xmls, platformBuild, mapForParsedBuild) + buildItems(path, low, platformBuild, emptyMap())
        } catch (th: Throwable) {
            // If anything fails, the published list becomes empty rather than partial.
            ZVk.Zc(th, strings[6])
            emptyList()
        }
        return items
    }

    private fun collectModules(
            xmls: List<InstalledTool>,
            lows: List<ProductInfo>
    ): List<ProductInfo2> {
        // Installed names are added first, then each kept remote name, so later duplicates are
        // skipped. For example, installed A and B with remote A, C and C give [C].
        val knownNames = LinkedHashSet<String>()
        for (xml in xmls) {
            knownNames.add(xml.name)
        }

        val filteredLows = ArrayList<ProductInfo2>()
        for (low in lows) {
            val lowName = low.selected.name
            if (!knownNames.contains(lowName)) {
                filteredLows.add(low.selected)
                knownNames.add(lowName)
            }
        }
        return filteredLows
    }

    private fun notifyChange(change: ChangeType, path: String = "") {
        // The rebuild runs off the caller's thread. An empty path means buildItems processes every
        // candidate file.
        BackgroundTasks.launch {
            lock.withLock {
                items.set(collectItems(path))
            }
            // The event is emitted only after the lock is released and the new list has been set.
            reasons.emit(change)
        }
    }

    /**
     * Accepts InstalledTool or ProductInfo2 items; any other type fails that item, which is logged
     * and skipped. Returns the projects from every existing candidate file, or, when p is
     * non-empty, only from the file whose path equals p.
     */
    fun <T> buildItems(p: String, items: List<T>, buildMap: Map<ProductInfo2, String>, mapForParsedBuild: Map<String, String>): List<ProjectState> {
        val loaded = ArrayList<ProjectState>()
        val seenPaths = LinkedHashSet<String>()

        for (item in items) {
            try {
                val prod = when (item) {
                    is ProductInfo2 -> item
                    is InstalledTool -> item.info
                    else -> throwWrapped(strings[11])
                }
                // A product without a specification contributes nothing.
                val specification = prod.specification ?: continue
                for (newInstallItem in specification.installedItems) {
                    val paths = ArrayList<String>(entryParser.collectFilePaths(newInstallItem))

                    // Adds the path resolved with the known platform build
                    if (buildMap.containsKey(prod)) {
                        // The known platform build for this product adds one more candidate path.
                        paths.add(entryParser.resolvePath(newInstallItem, buildMap[prod]))
                    }

                    // Only installed tools carry a parsed build, looked up by the tool's path; a
                    // missing entry gives an empty string.
                    val parsedBuild = if (item is InstalledTool) mapForParsedBuild[item.path] ?: "" else ""
                    for (itemPath in paths) {
                        try {
                            val itemFile = File(itemPath)
                            // Candidate paths that do not exist are skipped without logging.
                            if (itemFile.exists()) {
                                if (p.isNotEmpty() && p != itemPath) {
                                    continue
                                }

                                // The cache is reused only when its stored timestamp is not older
                                // than the file. A stored 1000 with the file modified at 1000
                                // reuses it, while a file modified at 1200 is reparsed.
                                val fromCache = this.cache.contains(itemPath) && this.cache.getTimestamp(itemPath) >= itemFile.lastModified()
                                val projectsHolder = if (fromCache) {
                                    this.cache.getItems(itemPath)
                                } else {
                                    val document = entryParser.loadItems(newInstallItem, itemFile)
                                    // The fresh snapshot is stored with the file's modification
                                    // time and then read back, so both branches return the cache's
                                    // own view.
                                    this.cache.put2(itemPath, ProjectsSnapshot(document, itemFile.lastModified()))
                                    this.cache.getItems(itemPath)
                                }

                                // Each project is tagged with a key naming the tool or product
                                // that found it.
                                for (item2 in projectsHolder) {
                                    item2.addItem(
                                            if (item is InstalledTool) {
                                                ToolboxItemKey(item, parsedBuild)
                                            } else if (item is ProductInfo2) {
                                                ToolboxItemKey(item, "")
                                            } else {
                                                throwWrapped(strings[2])
                                            }
                                    )
                                }

                                val isFromCache = if (fromCache) strings[15] else ""
                                ZVk.Za(strings[7] + projectsHolder.size + strings[0] + isFromCache + itemPath)
                                loaded.addAll(projectsHolder)
                                seenPaths.add(itemPath)
                            }
                        } catch (th: Throwable) {
                            // A failure on one path is logged and the remaining paths still load.
                            ZVk.Za(th, strings[10] + itemPath)
                        }
                    }
                }
            } catch (th: Throwable) {
                // A failure on one item is logged and the remaining items are still processed.
                ZVk.Za(th, strings[5] + item)
            }
        }

        return loaded
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        @JvmField
        val entryParser: ToolboxItemScanner = ToolboxItemScanner(null)

        /**
         * Built once, with external general and parameter entities, external DTD loading, XInclude
         * and entity expansion all turned off. If any setting throws, the error is logged and the
         * factory is null.
         */
        val documentBuilderFactory: DocumentBuilderFactory? = try {
            DocumentBuilderFactory.newInstance().apply {
                setFeature("http://xml.org/sax/features/external-general-entities", false)
                setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                isXIncludeAware = false
                isExpandEntityReferences = false
            }
        } catch (th: Throwable) {
            ZVk.Zc(th, strings[8])
            null
        }

        // Decodes the string table from its two length-prefixed segments
        private fun decodeStrings(): Array<String> {
            // Fills the table in order across both segments. After the first piece of the given
            // length, the length of each following piece is read from the character just before
            // it.
            val decoded = Array(19) { "" }
            var index = 0
            for ((blob, firstLength, key) in listOf(Triple("", 15, 123), Triple("", 25, 92))) {
                var length = firstLength
                var offset = 0
                while (true) {
                    decoded[index++] = decode(key, unmask(blob.substring(offset, offset + length)))
                    offset += length
                    if (offset >= blob.length) break
                    length = blob[offset].code
                    offset++
                }
            }
            return decoded
        }

        private fun unmask(chars: String): CharArray {
            val cs = chars.toCharArray()
            if (cs.size < 2) {
                // A single-character piece gets an extra XOR before decoding.
                cs[0] = (cs[0].code xor 0x54).toChar()
            }
            return cs
        }

        private fun decode(key: Int, cs: CharArray): String {
            for (i in cs.indices) {
                // Each character is XORed with the segment key combined with a mask that repeats
                // every seven positions.
                val mask = when (i % 7) {
                    0 -> 17
                    1 -> 82
                    2 -> 113
                    3 -> 42
                    4 -> 79
                    5 -> 117
                    else -> 84
                }
                cs[i] = (cs[i].code xor (key xor mask)).toChar()
            }
            // Interned, so equal entries share one String instance.
            return String(cs).intern()
        }
    }
}
