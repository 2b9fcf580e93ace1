/*
 * Keeps the last seen local entries and remote channel items and, when either snapshot changes or
 * an update is forced, hands a ProjectSourceSync job to Dispatcher. loadItems takes the local
 * entries whose isActive is false, removes remote feed items whose key a local item already has,
 * and fills two per-key directory maps through collectors. resolveItems then scans candidate
 * directories for each item's sources and binds every found project to its item. Scans are cached
 * by path and file modification time, and pathsByKey must be rebuilt before resolveItems reads it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.ChannelItem
import com.jetbrains.toolbox.model.FeedItem
import com.jetbrains.toolbox.model.ItemDescriptor
import com.jetbrains.toolbox.model.LocalEntry
import java.io.File
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.kotlin.Logger

class EntrySyncIndex(private var cache: ItemCache) : BaseUpdater() {
    /**
     * Snapshots are swapped whole; update compares a new list with the old one by equality, so a
     * list with equal contents does not trigger a sync.
     */
    private val localEntries = AtomicReference<List<LocalEntry>>(emptyList())
    private val remoteEntries = AtomicReference<List<ChannelItem>>(emptyList())

    /**
     * Base directories per item key. Candidate project locations are derived from them by
     * appending child paths.
     */
    private val pathsByKey = mutableMapOf<String, MutableSet<String>>()
    /**
     * Directories per item key that become candidate paths as they are, with no existence check
     * before the scan loop.
     */
    private val altPathsByKey = mutableMapOf<String, MutableSet<String>>()
    private val lock = ReentrantLock()

    /**
     * Merges the two checks into one reason. If both lists changed, the result is
     * LOCAL_AND_REMOTE_ENTRIES_CHANGED, and at most one sync is launched per call.
     */
    override fun update(m: ChannelState) {
        var updated = ChangeReason.NO_REASON
        val newLocal = m.apps
        if (newLocal != localEntries.get()) {
            localEntries.set(newLocal)
            updated = ChangeReason.LOCAL_ENTRIES_CHANGED
        }
        val newRemote = m.channels
        if (newRemote != remoteEntries.get()) {
            remoteEntries.set(newRemote)
            updated = if (updated == ChangeReason.LOCAL_ENTRIES_CHANGED) ChangeReason.LOCAL_AND_REMOTE_ENTRIES_CHANGED else ChangeReason.REMOTE_ENTRIES_CHANGED
        }
        if (updated != ChangeReason.NO_REASON) {
            // An empty project key makes the sync consider every candidate path.
            launchUpdate(updated, "")
        }
    }

    /**
     * Launches a sync even when neither snapshot changed.
     */
    override fun forceUpdate() {
        launchUpdate(ChangeReason.FORCED_UPDATE, "")
    }

    /**
     * Returns the projects of local items first, then those of remote items. Any error while
     * resolving is logged and yields an empty list.
     */
    private fun loadItems(projectKey: String): List<Project> {
        val localItems = mutableListOf<AppItem>()
        val dataLocations = HashMap<FeedItem, String>()
        val customNames = mutableMapOf<String, String>()
        for (item in localEntries.get()) {
            // Only entries whose isActive is false become local items.
            if (!item.isActive) {
                localItems.add(item.item)
                if (item.customName.isNotEmpty()) {
                    // Custom names are keyed by display key, which is how resolveItems later looks
                    // them up.
                    customNames[item.item.displayKey] = item.customName
                }
                item.details.entry?.path?.let {
                    if (it.isNotEmpty()) {
                        // Only a non-empty path is recorded, keyed by the feed item.
                        dataLocations[item.feedItem] = it
                    }
                }
            }
        }

        // This must run before collectUniqueItems, which registers the remote items' collectors
        // into the emptied map.
        pathsByKey.clear()
        val remoteItems = collectUniqueItems(localItems, remoteEntries.get())

        for (j in localEntries.get()) {
            // computeIfAbsent keeps the first value, so for a key present both locally and
            // remotely, the remote item's collector, registered in collectUniqueItems, wins.
            pathsByKey.computeIfAbsent(j.key, InstallPathCollector(j))
            altPathsByKey.computeIfAbsent(j.key, PathListCollector(j))
        }

        Logger.info(strings[11])

        try {
            // Remote items get no custom names.
            return resolveItems(projectKey, localItems, dataLocations, customNames) + resolveItems(projectKey, remoteItems, dataLocations, emptyMap())
        } catch (e: Throwable) {
            Logger.error(e, strings[0])
        }
        return emptyList<Project>()
    }

    /**
     * Local keys {a} and remote keys a, b, b yield only the first b. Collectors are registered for
     * every remote item, and repeats of a key leave the first registration in place.
     */
    private fun collectUniqueItems(localItems: List<AppItem>, remoteFeed: List<ChannelItem>): List<FeedItem> {
        val existingKeys = mutableSetOf<String>()
        for (local in localItems) {
            val key = local.key
            if (key !in existingKeys) {
                existingKeys.add(key)
            }
        }

        val uniqueRemote = mutableListOf<FeedItem>()
        for (item in remoteFeed) {
            val key = item.feed.key
            if (key !in existingKeys) {
                uniqueRemote.add(item.feed)
                existingKeys.add(key)
            }
            pathsByKey.computeIfAbsent(key, FilePathCollector(item))
            altPathsByKey.computeIfAbsent(key, NestedEntryCollector(item))
        }
        return uniqueRemote
    }

    private fun launchUpdate(reason: ChangeReason, projectKey: String) {
        // The project key is passed through so the sync can limit scanning to one path.
        Dispatcher.launch(ProjectSourceSync(this, projectKey, reason))
    }

    /**
     * Builds candidate paths for each version source: alternate directories first, then existing
     * base subdirectories, then the user data path. Each existing candidate that matches
     * projectKey is scanned or read from the cache.
     */
    fun <T> resolveItems(
        projectKey: String,
        items: List<T>,
        dataLocations: Map<FeedItem, String>,
        customNames: Map<String, String>
    ): List<Project> {
        val results = mutableListOf<Project>()
        val visited = mutableSetOf<String>()

        for (item in items) {
            try {
                val feedItem = when (item) {
                    is FeedItem -> item
                    is AppItem -> item.feedItem
                    else -> ErrorReporter.throwWrapped(strings[5])
                }

                val latestVersion = feedItem.version()
                // Items without a version contribute nothing, and no error is logged.
                if (latestVersion == null) continue

                for (source in latestVersion.sources()) {
                    val baseDirs = pathsByKey[feedItem.key]
                    val altDirs = altPathsByKey[feedItem.key]
                    val detectionCandidates = mutableListOf<String>()
                    detectionCandidates.addAll(altDirs ?: mutableListOf())

                    if (baseDirs != null) {
                        // Each base directory gets a fixed child, then the source's sub-path
                        // appended.
                        val compatibleDirs = baseDirs.map { resolveChild(resolveChild(File(it), strings[1]), source.subPath()) }

                        val resolvedBases = compatibleDirs.filter { it.exists() }
                        detectionCandidates.addAll(resolvedBases.map { it.absolutePath })
                    }
                    // Only feed items recorded in loadItems from local entries have a user data
                    // location.
                    if (dataLocations.containsKey(feedItem)) {
                        detectionCandidates.add(resolveUserPath(source, dataLocations[feedItem]))
                    }

                    var resolvedKey = ""
                    if (item is AppItem) {
                        // An item without a custom name gets an empty key.
                        resolvedKey = customNames[item.displayKey] ?: ""
                    }

                    for (candidatePath in detectionCandidates) {
                        try {
                            val file = File(candidatePath)
                            if (file.exists()) {
                                // An empty projectKey accepts every candidate. Otherwise the path
                                // must equal it exactly.
                                if (projectKey.isEmpty() || projectKey == candidatePath) {
                                    // Rescans when nothing is cached or the file is newer. A
                                    // cached time of 100 with a file time of 120 rescans, while
                                    // equal times reuse the cache.
                                    if (!cache.contains(candidatePath) || cache.lastModified(candidatePath) < file.lastModified()) {
                                        val loadedItems = scanProjects(source, file)
                                        cache.put(candidatePath, CacheEntry(loadedItems, file.lastModified()))
                                    }
                                    val loaded = cache.items(candidatePath)
                                    for (k in loaded) {
                                        // Cached projects are rebound on every call, so they carry
                                        // the item of the latest resolve.
                                        val binding = when (item) {
                                            is AppItem -> ItemDescriptor.fromApp(item, resolvedKey)
                                            is FeedItem -> ItemDescriptor.fromFeed(item)
                                            else -> ErrorReporter.throwWrapped(strings[7])
                                        }

                                        k.bind(binding)
                                    }

                                    results.addAll(loaded)
                                    visited.add(candidatePath)
                                }
                            }
                        } catch (e: Throwable) {
                            // A failing candidate is logged, and the remaining candidates are
                            // still tried.
                            Logger.c(e, strings[3] + candidatePath)
                        }
                    }
                }
            } catch (e: Throwable) {
                // A failure outside the candidate loop skips the rest of this item only.
                Logger.c(e, strings[9] + item)
            }
        }

        return results
    }

    companion object {
        private val strings: Array<String>

        /**
         * Null when creating or configuring the factory throws.
         */
        private val xmlFactory: DocumentBuilderFactory?

        init {
            // Decodes the packed string table, two segments with different keys.
            val decoded = arrayOfNulls<String>(15)
            var count = 0
            var packed = ""
            var length = packed.length
            var chunkLength = '\u0017'.code
            var key = 50
            var index = -1
            var secondTable = false
            while (true) {
                index++
                decoded[count++] = decode(key, toChars(packed.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = packed[index].code
                    continue
                }
                if (secondTable) break
                secondTable = true
                packed = ""
                length = packed.length
                chunkLength = '\r'.code
                key = 105
                index = -1
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>

            xmlFactory = try {
                DocumentBuilderFactory.newInstance().apply {
                    // Project files are read locally and never need external entities.
                    setFeature("http://xml.org/sax/features/external-general-entities", false)
                    setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                    // XInclude and entity expansion are also turned off.
                    isXIncludeAware = false
                    isExpandEntityReferences = false
                }
            } catch (e: Throwable) {
                Logger.error(e, strings[10])
                null
            }
        }

        /**
         * Strings of a single character have their lowest bit flipped before decoding.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 1).toChar()
            }
            return chars
        }

        /**
         * XORs each character with the key combined with a mask that cycles over seven positions,
         * and returns the interned result.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 67
                    1 -> 57
                    2 -> 2
                    3 -> 33
                    4 -> 66
                    5 -> 102
                    else -> 1
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
