/*
 * Keeps the latest snapshots of installed tool states and update-channel entries, and turns them
 * into a list of projects read from each tool's index files. onChange compares incoming lists with
 * the stored ones and posts a ListUpdateTask through EventBus only when something differs, while
 * refresh posts one every time. loadItems gathers installed descriptors, titles and icon URLs,
 * adds channel offerings whose title is not installed through collectItems, then runs loadEntries
 * on both groups. collectItems fills the filePaths and classPaths maps by title, and loadEntries
 * reads those maps to build candidate paths; scan results are kept in fileCache by path and
 * modification time. The companion builds a string table and an XML DocumentBuilderFactory when
 * the class loads.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.a.W7

class ItemRepository2(h: ProjectCache) : ProjectSource() {
    /**
     * Each snapshot is swapped as a whole list through AtomicReference, so a reader on another
     * thread sees either the old list or the new one, never a partial mix.
     */
    private val localEntries: AtomicReference<List<ToolboxItemState>> = AtomicReference(emptyList<ToolboxItemState>())
    private val remoteEntries: AtomicReference<List<UpdateChannel>> = AtomicReference(emptyList<UpdateChannel>())

    /**
     * Both maps go from a tool title to a set of paths and are only ever added to here, so paths
     * from earlier channel lists stay registered; LinkedHashSet drops duplicates and keeps
     * insertion order.
     */
    private val filePaths: MutableMap<String, MutableSet<String>> = LinkedHashMap()
    private val classPaths: MutableMap<String, MutableSet<String>> = LinkedHashMap()
    private var fileCache: ProjectCache


    private val lock = ReentrantLock()

    init {

        fileCache = h
    }

    /**
     * Lists are compared with equals, so a new list with the same elements counts as unchanged and
     * triggers nothing.
     */
    override fun onChange(result: EntryCollection) {
        var reason: EventType = EventType.NO_REASON

        val localEntries = result.localEntries
        if (localEntries != this.localEntries.get()) {

            this.localEntries.set(localEntries)
            reason = EventType.LOCAL_ENTRIES_CHANGED
        }
        val remoteEntries = result.remoteEntries
        if (remoteEntries != this.remoteEntries.get()) {

            this.remoteEntries.set(remoteEntries)
            // The reason escalates: local changed plus remote changed gives
            // LOCAL_AND_REMOTE_ENTRIES_CHANGED, remote alone gives REMOTE_ENTRIES_CHANGED, and
            // local alone keeps LOCAL_ENTRIES_CHANGED.
            reason = if (reason == EventType.LOCAL_ENTRIES_CHANGED) EventType.LOCAL_AND_REMOTE_ENTRIES_CHANGED else EventType.REMOTE_ENTRIES_CHANGED
        }

        // When both snapshots equal the stored ones, no task is posted, which avoids a rescan with
        // nothing new.
        if (reason != EventType.NO_REASON) {
            postUpdate(reason)
        }
    }

    /**
     * Posts with no path filter, so loadEntries considers every existing index path rather than
     * one chosen path.
     */
    override fun refresh() {
        postUpdate(EventType.FORCED_UPDATE)
    }

    /**
     * forceRefreshForPath is passed through unchanged to both loadEntries calls, where it limits
     * which index paths are scanned.
     */
    private fun loadItems(forceRefreshForPath: String): List<ProjectInfo> {
        val localEntries: MutableList<ProductDescriptor> = ArrayList()
        val iconUrls: MutableMap<AppInfo, String> = hashMapOf()
        val releaseNotes = LinkedHashMap<String, String>()
        for (installedItem in this.localEntries.get()) {

            // The item's title is stored under the descriptor's path; loadEntries later looks it
            // up by that same path to attach it as release notes.
            localEntries.add(installedItem.current)

            val releaseNotes1 = installedItem.title
            if (releaseNotes1.isNotEmpty()) {

                releaseNotes[installedItem.current.path] = releaseNotes1
            }

            // Reads a nested string from the item's meta map; when that string is empty, the
            // record gets no URL entry and loadEntries adds no resolved path for it.
            val iconUrl = ItemUtils.getString(ItemUtils.asObject(installedItem.meta[CONSTANTS[7]])[CONSTANTS[4]])
            if (iconUrl.isNotEmpty()) {

                iconUrls[installedItem.record] = iconUrl
            }
        }

        // Channel offerings are reduced to those whose title is not already installed, so a tool
        // is not listed twice.
        val remoteEntries = collectItems(localEntries, this.remoteEntries.get())
        W7.i.b(CONSTANTS[11])


        // A Throwable escaping either pass drops both results and yields an empty list, although
        // loadEntries already catches failures per item and per path.
        val projects = try {
            // Get the projects from the local installed tools
            val localToolsProjects = loadEntries(forceRefreshForPath, localEntries, iconUrls, releaseNotes)

            // Get the projects of the tools offered by the update channels
            val projectsFromAvailableTools = loadEntries(forceRefreshForPath, remoteEntries, iconUrls, emptyMap())

            localToolsProjects + projectsFromAvailableTools
        } catch (t: Throwable) {
            W7.i.d(t, CONSTANTS[8])
            emptyList()
        }


        return projects
    }

    private fun collectItems(
        currentInstalled: List<ProductDescriptor>,
        updates: List<UpdateChannel>
    ): List<AppInfo> {
        // Seeded with installed names so that channel entries can be matched against them by
        // title.
        val currentInstalledTitleSet: MutableSet<String> = LinkedHashSet()

        for (installedItem in currentInstalled) {
            val currentInstalledTitle = installedItem.name
            if (!currentInstalledTitleSet.contains(currentInstalledTitle)) {
                currentInstalledTitleSet.add(currentInstalledTitle)
            }
        }
        val items: MutableList<AppInfo> = ArrayList()


        for (update in updates) {
            val packageTitle = update.latest.title
            // The title is added after the first match, so with installed A and channels A, B, B
            // only the first B's latest entry is returned.
            if (!currentInstalledTitleSet.contains(packageTitle)) {
                items.add(update.latest)
                currentInstalledTitleSet.add(packageTitle)
            }

            // Paths are registered for every channel title, installed or not, so loadEntries can
            // also find index files for installed tools.
            val folders = filePaths.computeIfAbsent(packageTitle) { LinkedHashSet() }
            folders.addAll(update.items.mapNotNull { it.icon?.logDir?.absolutePath })


            val classPath = classPaths.computeIfAbsent(packageTitle) { LinkedHashSet() }

            // Items without an icon, or with no configs, contribute an empty list here.
            classPath.addAll(update.items.flatMap {
                it.icon?.configs?.flatMap {
                    LocalToolScanner.findCandidatesFor(it)
                } ?: emptyList()
            })


        }



        return items
    }

    private fun postUpdate(type: EventType, forceRefreshForPath: String = "") {

        EventBus.launch(ListUpdateTask(this, forceRefreshForPath, type))

    }


    /**
     * Each element must be an AppInfo or a ProductDescriptor; any other type throws into the
     * per-item catch and is skipped. For every config of the item's icon, the candidate paths are
     * the registered classPaths, any existing config files under the registered filePaths and,
     * when known, a path resolved from the icon URL.
     */
    fun <T> loadEntries(
        forceRefreshForPath: String,
        currentInstalled: List<T>,
        iconUrls: Map<AppInfo, String>,
        releaseNotes: Map<String, String>
    ): List<ProjectInfo> {
        val items = ArrayList<ProjectInfo>()

        val itemKeys = LinkedHashSet<String>()
        for (installedItem in currentInstalled) {

            try {
                val handle = when (installedItem) {
                    is AppInfo -> {
                        installedItem
                    }
                    is ProductDescriptor -> {
                        installedItem.handle
                    }
                    else -> {
                        ExceptionThrower.throwWrapped(CONSTANTS[17])
                    }
                }


                val releaseInfo = handle.icon
                if (releaseInfo != null) {
                    for (config in releaseInfo.configs) {

                        val filePaths = this.filePaths[handle.title]
                        val classPaths = this.classPaths[handle.title]

                        // Copying into a new list keeps the additions below out of the shared
                        // classPaths set.
                        val items1 = classPaths?.toMutableList() ?: mutableListOf()

                        if (filePaths != null) {

                            val filePaths1 = filePaths.map {
                                File(it).extend(CONSTANTS[1]).extend(config.name)
                            }

                            // Only candidate files that exist on disk are added.
                            items1.addAll(filePaths1.filter {
                                it.exists()
                            }.map {
                                it.absolutePath
                            })
                        }
                        // The lookup uses the handle, so a URL applies only when the map was keyed
                        // with that same AppInfo.
                        if (iconUrls.containsKey(handle)) {
                            items1.add(
                                LocalToolScanner.resolvePathFor(
                                    config,
                                    iconUrls[handle]
                                )
                            )
                        }


                        val toLookFor = items1

                        // Notes are attached only to installed descriptors, looked up by their
                        // path; channel offerings get an empty note.
                        val notes =
                            if (installedItem is ProductDescriptor) releaseNotes[installedItem.path]
                                ?: "" else ""

                        for (indexPath in toLookFor) {
                            try {
                                val file = File(indexPath)
                                if (file.exists()) {
                                    // An empty filter accepts every path; otherwise only the path
                                    // string exactly equal to the filter is scanned, and all the
                                    // others are skipped for this call.
                                    if (forceRefreshForPath.isEmpty() || forceRefreshForPath == indexPath) {
                                        var fromCache = true
                                        // Rescans when the path is not cached or the file is newer
                                        // than the cached timestamp; a cached 100 with a file now
                                        // at 150 rescans, while an equal time reuses the cache.
                                        if (!fileCache.contains(indexPath) || fileCache.getLastModified(
                                                indexPath
                                            ) < file.lastModified()
                                        ) {
                                            val scannedProjectInfos: List<CachedProjectInfo> =
                                                LocalToolScanner.scan(config, file)
                                            fromCache = false
                                            fileCache.put2(
                                                indexPath,
                                                CachedProjects(scannedProjectInfos, file.lastModified())
                                            )
                                        }

                                        // Reading back from the cache means a fresh scan and a
                                        // cache hit both return the same stored list.
                                        val projects = fileCache.getProjects(indexPath)

                                        // Each project gets a ReleaseEntry for the current item.
                                        projects.onEach {
                                            it.addItem(
                                                when (installedItem) {
                                                    is ProductDescriptor -> ReleaseEntry(installedItem, notes)
                                                    is AppInfo -> ReleaseEntry(installedItem, "")
                                                    else -> ExceptionThrower.throwWrapped(CONSTANTS[0])
                                                }
                                            )
                                        }

                                        W7.i.a(
                                            CONSTANTS[9] + projects.size + CONSTANTS[16] + (if (fromCache) CONSTANTS[15] else "") + indexPath
                                        )

                                        items.addAll(projects)
                                        itemKeys.add(indexPath)
                                    }
                                }
                            } catch (t: Throwable) {
                                // A failure on one path is caught here so the remaining paths of
                                // the same config are still tried.
                                W7.i.c(t, CONSTANTS[3] + indexPath)
                            }
                        }
                    }
                }

            } catch (t: Throwable) {
                // A failure for one item is caught here, so the remaining items are still
                // processed.
                W7.i.c(t, CONSTANTS[13] + installedItem)
            }

        }

        return items
    }

    companion object {

        /**
         * Filled once in the companion's init, then read by index throughout the class.
         */
        private val CONSTANTS: Array<String>

        val documentBuilderFactory: DocumentBuilderFactory?

        private fun prepareKey(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x22).toChar()
            }
            return chars
        }

        /**
         * Each character is XORed in place with key xor a mask picked by index mod 7, so index 8
         * uses mask 38; the result is interned, so equal strings share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 71
                    1 -> 38
                    2 -> 27
                    3 -> 105
                    4 -> 14
                    5 -> 66
                    else -> 34
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        init {
            val strings = arrayOfNulls<String>(20)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var partLength = '4'.code
            var index = -1
            var key = 26
            var secondBlock = false
            // Two encoded blocks, each part prefixed by its length and decoded with the block's key
            while (true) {
                // index starts at -1 and is pre-incremented, so each part begins one past its
                // length character, and after the part it points at the next length character.
                index++
                strings[count++] = decode(key, prepareKey(encoded.substring(index, index + partLength)))
                index += partLength
                if (index < length) {
                    partLength = encoded[index].code
                    continue
                }
                // After the first block ends, the state is reset with a new text, key and starting
                // length; the loop stops when the second block ends.
                if (secondBlock) {
                    break
                }
                secondBlock = true
                encoded = ""
                length = encoded.length
                partLength = '$'.code
                index = -1
                key = 119
            }
            @Suppress("UNCHECKED_CAST")
            CONSTANTS = strings as Array<String>

            // setFeature throws ParserConfigurationException when the underlying implementation
            // does not support a feature; the catch then leaves the factory null, so users of this
            // field must handle null.
            documentBuilderFactory = try {
                DocumentBuilderFactory.newInstance().apply {
                    // The parsed files are local settings; external entities and DTDs are never needed
                    setFeature("http://xml.org/sax/features/external-general-entities", false)
                    setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                    setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                    isXIncludeAware = false
                    isExpandEntityReferences = false
                }
            } catch (t: Throwable) {
                W7.i.d(t, CONSTANTS[18])
                null
            }
        }
    }
}
