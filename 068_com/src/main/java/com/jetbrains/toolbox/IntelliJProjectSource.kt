/*
 * Keeps a state flow of projects read from the recent-project files of installed and remote
 * applications, and refreshes it whenever the application-manager model emits or a forced search
 * is requested. Each refresh runs as a coroutine on this object's own IO scope under one mutex, so
 * searches never overlap and each one either replaces the flow's list or, for file-change
 * refreshes, appends to it. A search collects custom names and data locations from local entries,
 * merges default and guessed config directories into maps kept across runs, and adds remote root
 * items whose application type is not yet covered. Every existing config file is then read through
 * the project cache, which is reparsed only when the file is newer. Log text comes from string
 * tables built by the private unpacking helpers at the end.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.datamodel.ApplicationManagerModelRemoteEntry
import com.jetbrains.toolbox.datamodel.IntelliJConfiguration
import com.jetbrains.toolbox.feed.RemoteFeedItem
import java.io.File
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

/**
 * The default context uses a SupervisorJob, so a failed refresh coroutine does not cancel the
 * model collector launched in init.
 */
class IntelliJProjectSource(private val modelHolder: ApplicationManagerModelHolder,
                            private val cache: ProjectCache,
                            private val osIntegrationManager: OSIntegrationManager,
                            override val coroutineContext: CoroutineContext = SupervisorJob() + Dispatchers.IO) : ProjectSource, CoroutineScope {
    /**
     * Holds the message logged when a whole search throws; a Kotlin object builds its table on
     * first access.
     */
    private object FindProjectsStrings
    {

        val strings = mutableListOf<String>().apply {
            unpackStrings("", 32, 48, 0x4a, intArrayOf(102, 53, 71, 17, 96, 69, 74), this)
        }.toTypedArray()
    }
    companion object {
        /**
         * Both unpack calls append to one list in order, so indices run across the concatenated
         * output of the two calls; the code reads indices 0, 2, 6, 7 and 8.
         */
        private val strings: Array<String> ?  = mutableListOf<String>().apply {
            unpackStrings("", 25, 125, 0x5a, intArrayOf(118, 118, 3, 113, 101, 105, 90), this)
            unpackStrings("", 2, 68, 0x5a, intArrayOf(118, 118, 3, 113, 101, 105, 90), this)
        }.toTypedArray()
    }


    /**
     * Default config directories per application type, merged on every search and never cleared
     * here, so a directory seen once stays known.
     */
    private val defaultConfigDirs: MutableMap<String, Set<String>> = mutableMapOf()
    /**
     * Guessed config paths per application type; getConfigPaths copies them as the starting list
     * of candidate paths.
     */
    private val guessedConfigPaths: MutableMap<String, Set<String>> = mutableMapOf()
    /**
     * Serializes refresh coroutines, so reading _projects and emitting the new list cannot
     * interleave between two searches.
     */
    private val myLock = Mutex()
    private val _projects = MutableStateFlow<List<Project>>(emptyList())
    override val projects = _projects.asStateFlow()

    /**
     * Last local entries seen by the collector, compared on the next emission to pick the update
     * reason.
     */
    internal var localEntries: List<ApplicationManagerModelLocalEntry> = emptyList()

    internal var remoteEntries: List<ApplicationManagerModelRemoteEntry> = emptyList()


    init {
        launch {
            modelHolder.model.collectLatest { model ->
                val reason = when{
                    // Local changes are checked first, so when both local and remote entries
                    // changed the reason is LOCAL_ENTRIES_CHANGED.
                    !deepEquals(localEntries, model.getLocalEntries()) -> ProjectsUpdateReason.LOCAL_ENTRIES_CHANGED
                    !deepEquals(remoteEntries, model.getRemoteEntries()) -> ProjectsUpdateReason.REMOTE_ENTRIES_CHANGED
                    else -> ProjectsUpdateReason.NO_REASON

                }
                // findProjects only launches a child coroutine and returns, so collectLatest
                // cancelling this block does not stop a search that has already started.
                findProjects(reason, model = model)
                // The entries are stored only after the search has been launched; the search
                // itself reads them from the model it was given.
                localEntries = model.getLocalEntries()
                remoteEntries = model.getRemoteEntries()
            }
        }
    }

    /**
     * Uses the model's current value; FORCED_UPDATE is not FILE_CHANGED, so the result replaces
     * the whole list.
     */
    override fun forcedSearch() {
        findProjects(ProjectsUpdateReason.FORCED_UPDATE, model = modelHolder.model.value)
    }

    /**
     * Returns at once; an empty updatedFile means every candidate path is read.
     */
    private fun findProjects(reason: ProjectsUpdateReason , updatedFile: String = "", model: ApplicationManagerModel) {
        Logger.info(strings!![2] + reason)
        launch {
            myLock.withLock {
                // On failure the lock is released and the flow keeps its previous list unchanged.
                var list = try {
                    findProjects(updatedFile, model)
                } catch (t: Throwable) {
                    Logger.error(t, FindProjectsStrings.strings[0])
                    return@withLock
                }
                // A file-change search only yields projects from that file, so they are appended:
                // 5 current projects plus 2 found gives 7 emitted.
                if (reason == ProjectsUpdateReason.FILE_CHANGED) {
                    list = _projects.value + list
                }
                _projects.emit(list)
            }
        }
    }

    private fun findProjects(updatedFile: String = "", model: ApplicationManagerModel): List<Project>
    {
            val dataLocations = HashMap<String, MutableList<String>>()
            val customNames = mutableMapOf<String, String>()
            // Entries still installing are dropped before any name or data location is recorded.
            val localItems = model.getLocalEntries()
                        .filter {
                    !it.isInstalling
                }
                .onEach { entry ->
                    entry.getCustomName().let { name ->
                        if (name.isNotEmpty()) {
                            // Keyed by install dir so findItemsProjects can match the name to a
                            // local item.
                            customNames[entry.getLocalItem().getInstallDir()] = name
                        }
                    }
                    // Grouped by the root item's application type; several entries of one type
                    // each add a location.
                    entry.getSettingsModel().intellij?.getDataLocation()?.let { dataLocation ->
                        if (dataLocation.isNotEmpty()) {
                            dataLocations.computeIfAbsent(entry.getRootItem().getApplicationType()) { mutableListOf() }
                                    .add(dataLocation)
                        }
                    }
                }
                    .map { it.getLocalItem()}
            val remoteItems = model.getRemoteEntries()

                // merge the newly found config dirs into the known ones
            with(IntellijProjectSourceHelper) {
                defaultConfigDirs.mergeWith(IntellijProjectSourceHelper.getDefaultConfigDirs(localItems, remoteItems))
                guessedConfigPaths.mergeWith(IntellijProjectSourceHelper.getGuessedConfigDirs(localItems, remoteItems, osIntegrationManager))
            }
            val items: List<RemoteFeedItem> = getFilteredRemoteItems(localItems,  remoteItems)
            Logger.info(strings!![0])

            // If either pass throws, the whole result is empty rather than partial; remote items
            // get no custom names.
            return try {
        findItemsProjects(updatedFile, localItems, dataLocations, customNames) + findItemsProjects(updatedFile, items, dataLocations, mapOf())
    } catch (t: Throwable) {
                Logger.error(t, strings!![7])
        listOf<Project>()
    }
}
    /**
     * Keeps root items of remote entries whose type is neither installed nor taken by an earlier
     * remote entry: with local type A and remote types A, B, B, C, the first B and C are returned.
     */
    private fun getFilteredRemoteItems(localItems : List<LocalFeedItem>, remoteFeed: List<ApplicationManagerModelRemoteEntry>): List<RemoteFeedItem> {
        val seen = mutableSetOf<String>()
        val items = mutableListOf<RemoteFeedItem>()
        localItems.asSequence().map { it.getApplicationType() }.forEach { seen.add(it) }

        remoteFeed.asSequence().forEach {

            val type = it.getApplicationType()
            if (!seen.contains(type)) {
                    items.add(it.getRootItem())
            }
            seen.add(type)
        }
        return items
    }
    /**
     * Items may be local or remote feed items; each item has its own try, so a failing item is
     * logged and skipped while projects it already added stay in the list.
     */
    private fun <T> findItemsProjects(updatedFile: String,
                                      items: List<T>,
                                      dataLocations: Map<String, List<String>>,
                                      customNames: Map<String, String>): List<Project> {
        val list = mutableListOf<Project>()

        items.forEach { item ->
            val remoteItem = IntellijProjectSourceHelper.getRemoteFeedItem(item)
            remoteItem.getIntelliJPlatform()?.let {
                try {
                    val configurations = it.getConfigurations()
                    for (config in configurations) {
                        val paths = getConfigPaths(remoteItem, config, dataLocations)

                        // Only local items can have a custom name; every other item gets an empty
                        // one.
                        val customName: String = (item as? LocalFeedItem)?.let { customNames[it.getInstallDir()] } ?: ""
                        // With a non-empty updatedFile only the path equal to it is read; missing
                        // files are skipped.
                        paths.filter { updatedFile.isEmpty() || updatedFile == it }
                                .map(::File)
                                .filter { it.exists() }
                                .forEach { file ->
                                    val absolutePath = file.absolutePath
                                    // Parses again only when the path is uncached or the file is
                                    // newer than the stored time; otherwise the cached projects
                                    // are used as they are.
                                    if (!cache.cached(absolutePath) || (cache.lastModified(absolutePath) < file.lastModified())) {
                                        val projects = IntellijProjectSourceHelper.detectProjectsFromFile(config, file)
                                        cache.update(absolutePath, ProjectCacheItem(projects, file.lastModified()))
                                    }
                                    val cachedProjects = cache.getProjects(absolutePath)
                                    list.addAll(cachedProjects)
                                    // The open item for this application is attached to each
                                    // project returned by the cache.
                                    cachedProjects.forEach {
                                        it.appendOpenItem(IntellijProjectSourceHelper.getOpenItem(item, customName))
                                    }
                                }
                    }
                } catch (t: Throwable) {
                    Logger.warn(t, strings!![8] + item)
                }
            }
        }
        return list
    }

    /**
     * Candidate order is guessed paths, then the recent-projects file under each default dir (kept
     * only if it exists), then user-location paths from data locations, whose existence is checked
     * by the caller.
     */
    private fun getConfigPaths(remoteFeedItem: RemoteFeedItem,
                               config: IntelliJConfiguration,
                               dataLocations: Map<String, List<String>>): List<String> = (guessedConfigPaths[remoteFeedItem.getApplicationType()]?.toMutableList() ?: mutableListOf()).apply {

            defaultConfigDirs[remoteFeedItem.getApplicationType()]?.map(::File)
                    ?.map { it / strings!![6] / config.getRecentProjectsFilename()}
                    ?.filter { it.exists() }
                    ?.map(File::getAbsolutePath)
                    ?.let(::addAll)

        dataLocations[remoteFeedItem.getApplicationType()]
                ?.map { IntellijProjectSourceHelper.getConfigUserLocationPath(config, it) }
                ?.let(::addAll)
    }
}

// Reads a packed string table: the first entry has the given length, each later entry
// is preceded by a char holding its length. Every entry is xor-decoded before it is added.
private fun unpackStrings(packed: String, firstLength: Int, key: Int, shortMask: Int, masks: IntArray, into: MutableList<String>) {
    var index = 0
    var length = firstLength
    while (true) {
        into.add(decodeString(key, shortMask, masks, packed.substring(index, index + length)))
        index += length
        if (index >= packed.length) {
            return
        }
        length = packed[index].code
        index++
    }
}

/**
 * Each char is xored with key xor masks[i % 7], so only the first seven masks are used; a one-char
 * string is first xored with shortMask. Interning makes equal results share one instance.
 */
private fun decodeString(key: Int, shortMask: Int, masks: IntArray, encoded: String): String {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor shortMask).toChar()
    }
    for (i in chars.indices) {
        chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
    }
    return String(chars).intern()
}
