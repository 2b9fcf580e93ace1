/*
 * Turns the app inventory into recent-project items for installed tools and for builds offered by
 * remote channels. onModelChanged keeps the latest local entries and channel lists in atomic
 * references and, when either differs, calls dispatchUpdate. dispatchUpdate runs collectItems and
 * publishes the result on a coroutine while holding the lock. collectItems gathers enabled
 * installed tools, their channel names and JRE data paths, asks buildEntries for remote builds not
 * already installed, and passes both groups through resolveFiles. resolveFiles finds
 * recent-project files for each config entry, reloads a file into the host cache only when it is
 * newer, and tags each item with the tool or build that opens it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import com.jetbrains.toolbox.serialization.FeedState
import com.jetbrains.toolbox.serialization.ProductItems
import com.jetbrains.toolbox.serialization.ToolItem
import com.jetbrains.toolbox.serialization.createFromLocal

import java.io.File
import java.util.HashMap
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock

import javax.xml.XMLConstants
import javax.xml.parsers.DocumentBuilderFactory

import kotlin.concurrent.withLock

import org.tinylog.kotlin.Logger

class LocalItemManager(private var host: ItemCache): ModelProvider2() {
    private val localEntries: AtomicReference<List<FeedState>> = AtomicReference(listOf())
    private val remoteFeed: AtomicReference<List<ProductItems>> = AtomicReference(listOf())
    /**
     * Maps a build id to absolute secondary-directory paths from remote channel items;
     * buildEntries only adds to it and resolveFiles reads it.
     */
    private val pathsByKey: MutableMap<String, MutableSet<String>> = LinkedHashMap()
    /**
     * Maps a build id to project paths the helper lists for each config entry of that id's channel
     * items, used by resolveFiles as ready-made candidates.
     */
    private val namesByKey: MutableMap<String, MutableSet<String>> = LinkedHashMap()
    /**
     * Serializes collecting and publishing, so overlapping updates do not interleave their reads
     * of the shared maps and the host cache.
     */
    private val lock: ReentrantLock = ReentrantLock()

    override fun onModelChanged(model: AppInventory) {
        var reason = Event.NO_REASON
        val entries = model.entries
        // Uses list equality, so a model carrying equal but newly built lists does not count as a
        // change.
        if (entries != localEntries.get()) {
            localEntries.set(entries)
            reason = Event.LOCAL_ENTRIES_CHANGED
        }
        val items = model.channels
        if (items != remoteFeed.get()) {
            remoteFeed.set(items)
            // If both lists changed in one call, the reason becomes
            // LOCAL_AND_REMOTE_ENTRIES_CHANGED; if only the channels changed, it is
            // REMOTE_ENTRIES_CHANGED.
            reason = if (reason == Event.LOCAL_ENTRIES_CHANGED) Event.LOCAL_AND_REMOTE_ENTRIES_CHANGED else Event.REMOTE_ENTRIES_CHANGED
        }
        if (reason != Event.NO_REASON) {
            dispatchUpdate(reason)
        }
    }

    override fun refresh() {
        dispatchUpdate(Event.FORCED_UPDATE)
    }

    /**
     * A non-empty updatedFile limits the work to that one recent-projects path. Disabled entries
     * add neither tools, names nor JRE paths.
     */
    private fun collectItems(updatedFile: String): List<ToolboxItem> {
        val localKeys = mutableListOf<InstalledTool>()
        val jreRoots = HashMap<AppDescriptor, String>()
        val nameMap = LinkedHashMap<String, String>()
        for (entry in localEntries.get()) {
            if (!entry.isDisabled) {
                localKeys.add(entry.currentItem)
                val name = entry.channelName
                if (name.isNotEmpty()) {
                    // Names are keyed by install path because resolveFiles looks them up through
                    // InstalledTool.installPath.
                    nameMap[entry.currentItem.installPath] = name
                }
                val jrePath = entry.settingsModel.jrePath?.dataLocation
                if (!jrePath.isNullOrEmpty()) {
                    // Keyed by the current build descriptor, so resolveFiles can add the JRE-based
                    // recent-projects path for exactly that descriptor.
                    jreRoots[entry.currentBuild] = jrePath
                }
            }
        }
        val channels = remoteFeed.get()
        val builds = buildEntries(localKeys, channels)
        Logger.info(strings[9])
        return try {
            val local = resolveFiles(updatedFile, localKeys, jreRoots, nameMap)
            // Remote builds get an empty name map, so their items always get an empty display
            // name.
            val remote = resolveFiles(updatedFile, builds, jreRoots, emptyMap())
            local + remote
        }
        catch (e: Throwable) {
            Logger.error(e, strings[0])
            // A failure in either pass yields an empty list, so the published result drops every
            // item, not just the failing ones.
            emptyList()
        }
    }

    /**
     * Returns each channel build whose id neither an installed tool nor an earlier channel already
     * used. It also records paths and project names for every channel, including installed ones.
     */
    private fun buildEntries(params: List<InstalledTool>, channelList: List<ProductItems>): List<AppDescriptor> {
        val ids = LinkedHashSet<String>()
        for (entry in params) {
            val id = entry.channel
            if (!ids.contains(id)) {
                ids.add(id)
            }
        }
        val productBuilds = mutableListOf<AppDescriptor>()
        for (channel in channelList) {
            val id = channel.build.id
            // Example: installed channel ids {a}, remote build ids a, b, b: only the first b build
            // is returned, yet paths for a and b are still merged into the maps.
            if (!ids.contains(id)) {
                productBuilds.add(channel.build)
                ids.add(id)
            }
            var c = pathsByKey.computeIfAbsent(id) { LinkedHashSet<String>() }
            c.addAll(channel.items.mapNotNull { item: AppDescriptor ->
                item.intellijPlatform?.secondaryDirectory?.absolutePath
            })
            c = namesByKey.computeIfAbsent(id) { LinkedHashSet<String>() }
            c.addAll(channel.items.flatMap { item: AppDescriptor ->
                item.intellijPlatform?.configEntries?.flatMap { e ->
                    helper.listProjectPaths(e)
                } ?: emptyList()
            })
        }
        return productBuilds
    }

    /**
     * The default empty updatedFile means every found recent-projects file is considered.
     */
    private fun dispatchUpdate(reason: Event, updatedFile: String = "") {
        CoroutineLauncher.launch {
            lock.withLock {
                publishItems(reason, collectItems(updatedFile))
            }
        }
    }

    /**
     * Accepts AppDescriptor or InstalledTool items; any other type throws and is logged per item,
     * so one bad item does not stop the rest.
     */
    fun <T> resolveFiles(updatedFile: String, items: List<T>, dataLocations: Map<AppDescriptor, String>, customNames: Map<String, String>): List<ToolboxItem> {
        val elements = mutableListOf<ToolboxItem>()
        val changedFiles = mutableSetOf<String>()
        for (item in items) {
            try {
                val descriptor = when (item) {
                    is AppDescriptor -> {
                        item
                    }
                    is InstalledTool -> {
                        item.item
                    }
                    else -> {
                        ErrorThrower.throwWithCause(strings[4])
                    }
                }
                // Descriptors without IntelliJ platform data have no config entries and are
                // skipped.
                val dataDir = descriptor.intellijPlatform ?: continue
                for (dirName in dataDir.configEntries) {
                    val recentRelative = this.pathsByKey[descriptor.id]
                    // Copies the stored set so that adding paths for this config entry does not
                    // change namesByKey.
                    val absolutePaths = namesByKey[descriptor.id]?.let { it.toMutableList() } ?: mutableListOf()
                    recentRelative?.let { entries ->
                        val recent = entries.map { location -> FileUtils2.resolveFile(FileUtils2.resolveFile(File(location), strings[14]), dirName.recentProjectsFilename) }
                        val e = recent.filter { it.exists() }
                        absolutePaths.addAll(e.map { it.absolutePath })
                    }
                    if (dataLocations.containsKey(descriptor)) {
                        val element = helper.recentProjectsPath(dirName, dataLocations[descriptor])
                        absolutePaths.add(element)
                    }
                    val display = if (item is InstalledTool) customNames[item.installPath] ?: "" else ""
                    for (pathValue in absolutePaths) {
                        try {
                            val recentProjectsFile = File(pathValue)
                            if (!recentProjectsFile.exists()) continue
                            // With an updatedFile set, every other path is skipped without being
                            // reloaded.
                            if (updatedFile.isNotEmpty() && updatedFile != pathValue) continue
                            val value: List<ToolboxItem>
                            // Reloads only when the cache lacks the path or holds an older time.
                            // Example: a cached time of 1000 and a file modified at 1500 triggers
                            // a reload that stores 1500; a later call with the file still at 1500
                            // reuses the cache.
                            if (!host.containsKey(pathValue) || host.getTimestamp(pathValue) < recentProjectsFile.lastModified()) {
                                val result = helper.loadProjects(dirName, recentProjectsFile)
                                host.put2(pathValue, Snapshot(result, recentProjectsFile.lastModified()))
                            }
                            value = host.getItems(pathValue)
                            value.forEach {
                                // Installed tools get an opener that carries the display name;
                                // remote builds get one made from the descriptor alone.
                                val main = when (item) {
                                    is InstalledTool -> ToolItem.factory.createFromItem(item, display)
                                    is AppDescriptor -> ToolItem.factory.createFromLocal(item)
                                    else -> {
                                        ErrorThrower.throwWithCause(strings[2])
                                    }
                                }
                                it.addOpenItem(main)
                            }
                            elements.addAll(value)
                            changedFiles.add(pathValue)
                        }
                        catch (e: Throwable) {
                            // A failure on one file is logged and skipped, and the other paths for
                            // the same item are still tried.
                            Logger.c(e, strings[1] + pathValue)
                        }
                    }
                }
            }
            catch (e: Throwable) {
                Logger.c(e, strings[12] + item)
            }
        }
        return elements
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        private val helper: RecentProjectsLoader = RecentProjectsLoader()

        /**
         * Stays null if creating the factory fails, so callers must handle null.
         */
        val documentBuilderFactory: DocumentBuilderFactory? = try {
            DocumentBuilderFactory.newInstance().also { factory ->
                // keep the parser from loading external DTDs, entities and schemas
                try {
                    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "")
                    factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "")
                }
                catch (ignored: IllegalArgumentException) {
                }
            }
        }
        catch (e: Throwable) {
            Logger.error(e, strings[3])
            null
        }

        // the table is packed in two parts with their own keys; every entry after a part's first is preceded by its length
        private fun decodeStrings(): Array<String> {
            // Fifteen slots. decodePart returns the next free index, so the second part continues
            // where the first ended.
            val table = arrayOfNulls<String>(15)
            val count = decodePart(table, 0, "", 23, 97)
            decodePart(table, count, "", 5, 106)
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * The first entry uses firstLength. After each entry, the char at the current position
         * gives the next entry's length, and the pre-increment skips that char.
         */
        private fun decodePart(table: Array<String?>, start: Int, data: String, firstLength: Int, key: Int): Int {
            var count = start
            var length = firstLength
            var pos = -1
            while (true) {
                pos++
                table[count++] = decodeChars(key, splitChars(data.substring(pos, pos + length)))
                // Example: with firstLength 23, the first entry covers chars 0 to 22, char 23
                // holds the next length, and the next entry starts at 24.
                pos += length
                if (pos >= data.length) {
                    return count
                }
                length = data[pos].code
            }
        }

        /**
         * A one-char entry gets an extra XOR with 0x33 before the shared decoding.
         */
        private fun splitChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 0x33).toChar()
            }
            return cs
        }

        private fun decodeChars(i: Int, cs: CharArray): String {
            var i1 = i
            val length = cs.size
            var i3 = 0
            while (length > i3) {
                val c = cs[i3]
                // Each char is XORed with the key combined with one of seven constants, chosen by
                // the char's index mod 7.
                val i8: Int = when (i3 % 7) {
                    0 -> '\"'.code
                    1 -> 'K'.code
                    2 -> 'I'.code
                    3 -> ';'.code
                    4 -> 'a'.code
                    5 -> 'v'.code
                    else -> '3'.code
                }
                cs[i3] = (c.code xor (i1 xor i8)).toChar()
                i3++
            }
            // Interning returns the canonical pooled instance for each decoded string.
            return String(cs).intern()
        }
    }

}
