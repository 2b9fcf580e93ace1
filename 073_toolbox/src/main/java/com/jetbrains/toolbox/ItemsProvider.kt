/*
 * Keeps the latest installed and remote tool lists from a catalog model and, when either list
 * changes or a refresh is requested, rebuilds a list of AppEntry items on a background coroutine
 * and publishes it. Installed, non-paused items are resolved first, then remote manifests whose id
 * no installed item has. For each item's plugin specs, resolveEntries gathers candidate files,
 * reloads a file through loadProjects only when the cache lacks it or the file is newer, and tags
 * each entry with the tool that opened it. collectUnseenItems fills filePaths and dependencyPaths
 * before resolveEntries reads them.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppManifest
import com.jetbrains.toolbox.serialization.ProductUpdate
import com.jetbrains.toolbox.serialization.ToolEntry
import com.jetbrains.toolbox.serialization.UpdateStateTracker
import org.tinylog.b.VX
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.concurrent.withLock

/**
 * Product item provider service that is responsible for collecting all compatible items
 */
class ItemsProvider (private var fileCache: ResultCache) : ModelBase() {

    /**
     * Local items
     */
    private val localItems = AtomicReference<List<UpdateStateTracker>>(listOf())

    /**
     * Remote items
     */
    private val remoteItems = AtomicReference<List<ProductUpdate>>(listOf())


    /**
     * Cache directories per product id
     */
    private val filePaths: MutableMap<String, MutableSet<String>> = LinkedHashMap()

    /**
     * Paths collected from the plugin specs per product id
     */
    private val dependencyPaths: MutableMap<String, MutableSet<String>> = LinkedHashMap()

    /**
     * Held for each whole load-and-publish started by scheduleUpdate, so those rebuilds run one at
     * a time and do not interleave their writes to filePaths, dependencyPaths and the file cache.
     */
    private val lock = ReentrantLock()

    /**
     * Lists are compared by equality, so a new list with the same content triggers nothing. For
     * example, if only the local list differs the reason is LOCAL_ENTRIES_CHANGED, and if both
     * differ it becomes LOCAL_AND_REMOTE_ENTRIES_CHANGED.
     */
    override fun applyModel(model: Catalog) {
        var reason = UpdateReason.NO_REASON
        model.installedTools.let {
            if (it != localItems.get()) {
                localItems.set(it)
                reason = UpdateReason.LOCAL_ENTRIES_CHANGED
            }
            (model.tools).let {
                if (it != remoteItems.get()) {
                    remoteItems.set(it)
                    reason = if (reason == UpdateReason.LOCAL_ENTRIES_CHANGED) {
                        UpdateReason.LOCAL_AND_REMOTE_ENTRIES_CHANGED
                    } else {
                        UpdateReason.REMOTE_ENTRIES_CHANGED
                    }
                }
                // An empty updatedFile means every candidate file is considered in the rebuild,
                // not one specific path.
                if (reason != UpdateReason.NO_REASON) {
                    scheduleUpdate(reason, "")
                }
            }

        }
    }

    /**
     * Rebuilds even when the model is unchanged, but the timestamp check in resolveEntries still
     * reuses cached results for files that were not modified.
     */
    override fun refresh() {
        scheduleUpdate(UpdateReason.FORCED_UPDATE, "")
    }

    /**
     * Load and resolve all items
     */
    private fun loadItems(updatedFile: String): List<AppEntry> {
        val items = mutableListOf<InstalledItem>()
        val dataLocations : MutableMap<AppManifest, String> = hashMapOf()
        val customMap: MutableMap<String, String> = linkedMapOf()

        // Paused trackers are skipped entirely, so their item, custom name and data location are
        // not used in this pass.
        localItems.get().forEach { tracker ->
            if (!tracker.isPaused()) {
                items.add(tracker.currentItem)
                val installLocation = tracker.channelName
                if (installLocation.isNotEmpty()) {
                    // Keyed by install path, because resolveEntries looks up the display name of
                    // an InstalledItem by its installPath.
                    customMap[tracker.currentItem.installPath] = installLocation
                }
                tracker.settings.userData?.let {
                    val customUserDataLocation = it.dataLocation
                    // Null or empty data locations are not recorded, so resolveEntries adds no
                    // user path for that manifest.
                    if (!customUserDataLocation.isNullOrEmpty()) {
                        dataLocations[tracker.manifest] = customUserDataLocation
                    }
                }
            }
        }
        val remoteItems = remoteItems.get()
        // Must run before resolveEntries, because it is what fills filePaths and dependencyPaths
        // for each app id.
        val unseenItems: List<AppManifest> = collectUnseenItems(items, remoteItems)
        VX.j.b(strings[12])
        // Any throwable escaping either resolve call discards both lists and returns an empty
        // result. Failures for a single item or path are already caught inside resolveEntries.
        return try {
            // Unseen items have no install path, so they get an empty name map and no custom name.
            listOf(
                resolveEntries(updatedFile, items, dataLocations, customMap),
                resolveEntries(updatedFile, unseenItems, dataLocations, emptyMap())
            ).flatten()
        } catch (e: Throwable) {
            VX.j.d(e, strings[4])
            emptyList()
        }
    }

    /**
     * Returns remote manifests whose appId matches no local itemName and no earlier remote entry.
     * For example, local [A] and remote [A, B, B] give [B]. Cache and dependency paths are still
     * recorded for every remote update, including ones already seen.
     */
    private fun collectUnseenItems(localItems: List<InstalledItem>, remoteFeed: List<ProductUpdate>): List<AppManifest> {
        val seenSet = mutableSetOf<String>()
        localItems.forEach {
            val itemName = it.itemName
            if (!seenSet.contains(itemName)) {
                seenSet.add(itemName)
            }
        }
        val unseenItems = mutableListOf<AppManifest>()
        remoteFeed.forEach { update ->
            val unseenItem = update.current
            val itemName = unseenItem.appId
            if (!seenSet.contains(itemName)) {
                seenSet.add(itemName)
                unseenItems.add(unseenItem)
            }
            // These sets only grow. Nothing here removes a path, so directories from earlier feeds
            // stay registered.
            this.filePaths.computeIfAbsent(itemName) { mutableSetOf() }.addAll(
                update.items.mapNotNull { it.intellijPlatform?.cacheDirectory?.absolutePath })
            this.dependencyPaths.computeIfAbsent(itemName) { mutableSetOf() }.addAll(
                update.items.flatMap {
                    it.intellijPlatform?.plugins?.flatMap { plugin ->
                        collectPathsFor(plugin)
                    } ?: listOf()
                })
        }
        return unseenItems
    }


    /**
     * Each call launches its own coroutine. Calls made in quick succession each perform a full
     * reload, one after another under the lock.
     */
    private fun scheduleUpdate(reason: UpdateReason, updatedFile: String) {
        CoroutineLauncher.launch {
            lock.withLock {
                publishEntries(loadItems(updatedFile), reason)
            }
        }
    }


    /**
     * Resolve all entries based on their install components
     */
    fun <T> resolveEntries(updatedFile: String,
                           items: List<T>,
                           dataLocations: Map<AppManifest, String>,
                           customNames: Map<String, String>): List<AppEntry> {
        // Works per item and per plugin spec. Candidate paths are the app's dependency paths, the
        // existing recent-projects files in its registered cache directories, and an optional user
        // data path. Each existing file is loaded or taken from the cache.
        val result: MutableList<AppEntry> = mutableListOf()
        val cachedFiles: MutableSet<String> = mutableSetOf()
        items.forEach { source ->
            try {
                // Only AppManifest and InstalledItem are handled. Any other type is passed to
                // ErrorReporter.fail, and whatever it throws is logged by the outer catch,
                // skipping just that source.
                val item = when (source) {
                    is AppManifest -> source
                    is InstalledItem -> source.settings
                    else -> ErrorReporter.fail(strings[9])
                }
                item.intellijPlatform?.also {
                    it.plugins.forEach { fileSpec ->
                        val registeredCacheDirectories : Set<String>?= filePaths[item.appId]
                        // Copied into a new list, so the paths added below for one spec do not
                        // change the stored set shared by later calls.
                        val dependencies = dependencyPaths[item.appId]?.toMutableList() ?: mutableListOf()
                        registeredCacheDirectories?.also {
                            // Resolves the spec's recentProjectsFilename under a fixed
                            // subdirectory of each registered cache directory. Only files that
                            // exist are added.
                            val recentProjects = ArrayList<File>(it.map {
                                FileUtils.resolveChild(
                                    FileUtils.resolveChild(File(it), strings[7]),
                                    fileSpec.recentProjectsFilename)
                            })
                            val usableProjectUrls = recentProjects.filter { it.exists() }.map { it.absolutePath }.toList()
                            dependencies.addAll(usableProjectUrls)
                        }
                        // Looked up by the resolved manifest, which for an InstalledItem is its
                        // settings.
                        if (dataLocations.containsKey(item)) {
                            dependencies.add(resolveUserPathFor(fileSpec, dataLocations[item]))
                        }
                        var customName = ""
                        if (source is InstalledItem) {
                            customName = customNames[source.installPath] ?: ""
                        }
                        dependencies.forEach { entry ->
                            try {
                                File(entry).let { asFile ->
                                    if (asFile.exists()) {
                                        // When updatedFile is set, only that exact path is
                                        // processed. For example, with updatedFile "/a/x.xml", an
                                        // entry "/a/y.xml" is skipped.
                                        if (updatedFile.isEmpty() || updatedFile == entry) {
                                            // Reloads when the path is not cached or the cached
                                            // timestamp is older than the file. With a cached
                                            // timestamp of 1000 and a lastModified of 2000 the
                                            // file is reparsed. With equal values the cached items
                                            // are reused.
                                            if (!fileCache.containsKey(entry) || fileCache.getTimestamp(entry) < asFile.lastModified()) {
                                                val resolvedItems: List<AppEntry> = loadProjects(fileSpec, asFile)
                                                fileCache.put(entry, CachedResult(
                                                    resolvedItems,
                                                    asFile.lastModified()
                                                ))
                                            }
                                            val cachedItems = fileCache.getItems(entry)
                                            cachedItems.forEach {
                                                // The kind of source decides which ToolEntry factory
                                                // builds the opener. Installed items also carry
                                                // their custom name.
                                                it.addOpenItem(when (source) {
                                                    is InstalledItem -> ToolEntry.FACTORY.fromItem(source, customName)
                                                    is AppManifest -> ToolEntry.FACTORY.fromLocalItem(source)
                                                    else -> ErrorReporter.fail(strings[14])
                                                })
                                            }
                                            result.addAll(cachedItems)
                                            cachedFiles.add(entry)
                                        }
                                    }
                                }
                            }catch (e : Throwable) {
                                VX.j.c(e, strings[10] + entry)
                            }
                        }
                    }
                }
            }catch (e : Throwable) {
                VX.j.c(e, strings[11] + source)
            }
        }
        return result
    }

    companion object {
        // Decodes the class string table
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = run {
            fun toKeyChars(s: String): CharArray {
                val result = s.toCharArray()
                if (result.size < 2) {
                    result[0] = (result[0].code xor 0x44).toChar()
                }
                return result
            }
            // XORs each char with the seed XORed with one of seven masks picked by index mod 7,
            // then interns the result.
            fun unscramble(seed: Int, input: CharArray): String {
                for ((ix, c) in input.withIndex()) {
                    val mask = when (ix % 7) {
                        0 -> 19
                        1 -> 27
                        2 -> 18
                        3 -> 35
                        4 -> 91
                        5 -> 33
                        else -> 68
                    }
                    input[ix] = (c.code xor (seed xor mask)).toChar()
                }
                return String(input).intern()
            }
            val decoded = arrayOfNulls<String>(15)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 5
            var offset = -1
            var seed = 73
            var secondBlock = false
            // Reads chunks in sequence, taking each next chunk's length from the char that follows
            // the current chunk. After the first block it switches to a second block with a
            // different seed, then stops.
            while (true) {
                offset++
                val chunk = data.substring(offset, offset + chunkLength)
                decoded[count++] = unscramble(seed, toKeyChars(chunk))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (secondBlock) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = '$'.code
                offset = -1
                seed = 89
                secondBlock = true
            }
            decoded as Array<String>
        }

        /**
         * Each setFeature is wrapped in runCatching, so a parser that rejects a feature still
         * yields a factory. If newInstance itself throws, the error is logged and the factory is
         * null.
         */
        val documentBuilderFactory: DocumentBuilderFactory? = try {
            DocumentBuilderFactory.newInstance().apply {
                // Project files are parsed without resolving external entities
                runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                runCatching { setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
                runCatching { setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false) }
                isXIncludeAware = false
                isExpandEntityReferences = false
            }
        } catch (e: Throwable) {
            VX.j.d(e, strings[13])
            null
        }
    }

}
