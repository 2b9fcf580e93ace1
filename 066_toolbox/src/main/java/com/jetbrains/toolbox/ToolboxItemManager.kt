/*
 * Tracks installed items, extra items, channel directories and channel states, and installs or
 * removes items through helper runners. refresh reloads both item lists from inboxManager and
 * extraItemsScanner, marks the manager ready and emits on updates when either list changed. The
 * two-argument installItem picks a free numbered channel under the mutex, records the item's
 * descriptor as that channel's state, then starts the four-argument installItem, which runs
 * UpdateInstaller2 and prepareInstall. Channel states with no matching installed item are reported
 * by getOrphanedItems. The companion builds the string table used in log and error messages.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.Defaults2
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger

class ToolboxItemManager(
    private val inboxManager: InboxManager,
    private val extraItemsScanner: ExtraItemsScanner,
    private val settingsManager: SettingsManager,
    private val sessionContext: SessionContext,
    private val authManager: AuthManager2,
    private val lifecycleHandler: LifecycleHandler
) : ItemRegistry, ActionContext {

    /**
     * One Channel2 per directory, created lazily by getChannel; the key is the directory alone, so
     * ids passed on later calls are ignored.
     */
    private val channelsByDir: MutableMap<File, Channel2> = LinkedHashMap()

    private var installedItems: List<InstalledItem> = emptyList()

    /**
     * Holds the filtered result of extraItemsScanner and is what getExtraItems returns;
     * getOrphanedItems does not read it.
     */
    private var orphanedItems: List<InstalledItem> = emptyList()

    /**
     * Descriptors recorded when installItem allocates a channel; allocation checks applicationId
     * and channelId, while hasChannelState and getOrphanedItems match by dir.
     */
    private val channelStates: MutableMap<Channel2, Defaults2> = LinkedHashMap()

    /**
     * Stays false until the first refresh reaches its locked block; runExclusive reads it to
     * decide between running now and subscribing.
     */
    private var ready = false

    /**
     * kotlinx Mutex is not reentrant, so code holding it (such as a runExclusive action) must not
     * call runExclusive or the allocating installItem again.
     */
    private val mutex = Mutex()

    private val updateSignal = EventSource<Unit>()

    val updates: EventStream<Unit>
        get() = updateSignal.stream()

    suspend fun installItem(
        installItem: ChannelSnapshot,
        channel: Channel2,
        progress: ProgressReporter,
        activationHandlers: List<ItemStageHandler>
    ): Pair<InstalledItem, ItemLink> {
        val itemDescriptor = installItem.descriptor
        // The folder is resolved from the channel id and descriptor and created if missing before
        // the installer runs.
        val installationFolder = inboxManager.resolveFileName(channel.channelId, itemDescriptor)
        if (!installationFolder.exists()) {
            Logger.info(strings[9] + installationFolder)
            installationFolder.mkdirs()
        }
        val oldItemProperties = InstalledItem.propertiesFile(installationFolder)
        val result = UpdateInstaller2(
            itemDescriptor,
            installItem.details,
            installationFolder,
            oldItemProperties,
            progress,
            settingsManager,
            authManager,
            activationHandlers
        ).run()
        // A FAILED build code is passed to fail with the result's getVersion() value before
        // prepareInstall is reached.
        if (result.getBuild() == ResultCode.FAILED) {
            fail(result.getVersion())
        }
        val item = try {
            inboxManager.prepareInstall(channel, installationFolder, itemDescriptor)
        } catch (t: Throwable) {
            // Any throwable from prepareInstall is reported with a prefixed message and kept as
            // the cause.
            fail(strings[5] + t.message, t)
        }
        return item to result.getPatches()
    }

    suspend fun removeItem(item: InstalledItem, progress: ProgressReporter) {
        Logger.info(strings[1] + item)
        OldVersionRemover(item, progress).deleteOldVersion()
    }

    suspend fun removeItemBefore(
        item: InstalledItem,
        progress: ProgressReporter,
        beforeRemove: suspend () -> Unit = {}
    ) {
        Logger.info(strings[17] + item)
        ItemDownloader(item, beforeRemove, progress).download()
    }

    suspend fun removeItems(
        items: List<InstalledItem>,
        progress: ProgressReporter,
        latestDirs: List<File>,
        beforeRemove: suspend (InstalledItem) -> Unit
    ) {
        RemoveItemsCoroutine(items, latestDirs, beforeRemove, progress).run()
    }

    fun newSession(item: InstalledItem): Session {
        return Session(item, sessionContext)
    }

    // Channels with a known state but no installed item in them
    override fun getOrphanedItems(): List<InstalledItem> = channelStates
        .filterKeys { channel -> installedItems.none { channel.dir == it.channel.dir } }
        .map { (channel, itemState) ->
            val installationFolder = resolveFile(channel.dir, itemState.folderName).absolutePath

            // Each such item gets channel.dir joined with the state's folderName as both folder
            // arguments; for example states for dirs A and B with installed items only in A yield
            // one item, for B.
            InstalledItem.create(
                itemState.toJson(),
                installationFolder,
                installationFolder,
                channel
            )
        }
        .toList()

    override fun getExtraItems(): List<InstalledItem> = orphanedItems

    override fun getInstalledItems(): List<InstalledItem> = installedItems

    override fun getChannel(dir: File, applicationId: String, channelId: String, detected: Boolean): Channel2 =
        channelsByDir.computeIfAbsent(dir) {
            Channel2(false, dir, applicationId, channelId, detected)
        }

    suspend fun installItem(item: ChannelSnapshot, progress: ProgressReporter): Channel2 {
        val installId = item.descriptor.id
        // Channel ids already used by installed copies of the same descriptor id; these are
        // skipped when choosing a new id.
        val installedChannelIds = getInstalledItems()
            .filter { it.descriptor.id == installId }
            .map { it.channelId }
            .toSet()
        mutex.withLock {
            // Tries ids with suffixes 0 to 64 inclusive, 65 candidates; an id is free only if
            // neither an installed item nor a recorded channel state uses it for this application.
            for (i in 0..64) {
                val channelId = "${strings[15]}$i"
                if (!installedChannelIds.contains(channelId) &&
                    channelStates.keys.none { it.applicationId == item.descriptor.id && it.channelId == channelId }
                ) {
                    val channelFolder = inboxManager.generateInstallFolder(installId, channelId)
                    channelFolder.mkdirs()
                    val channel = Channel2(false, channelFolder, installId, channelId, true)
                    // The state is recorded before the install starts, so a second call made while
                    // the first install is running skips this id.
                    channelStates[channel] = item.descriptor
                    // The install is handed to progress.tasks.launch with no activation handlers,
                    // and the channel is returned right after.
                    progress.tasks.launch {
                        installItem(item, channel, progress, emptyList())
                    }
                    updateSignal.emit()
                    onChannelAllocated(channel)
                    return channel
                }
            }
        }
        // Reached only when all 65 ids are taken; the exception that follows carries a fixed
        // message.
        Logger.c(strings[10] + item.displayName + strings[2] + installedChannelIds)
        throw Exception(strings[21])
    }

    // Runs the action now if the items were loaded, otherwise once the next update arrives
    suspend fun runExclusive(action: suspend () -> Unit) {
        // The action runs while the mutex is held, so it is serialized with refresh's final step
        // and with channel allocation.
        mutex.withLock {
            if (!ready) {
                Logger.info(strings[14])
                updates.subscribe { action() }
            } else {
                Logger.info(strings[22])
                action()
            }
        }
    }

    override fun hasChannelState(channel: Channel2): Boolean = channelStates.keys.any { it.dir == channel.dir }

    /**
     * Each list is loaded in its own try, so one failing source does not stop the other; a failure
     * empties that list and counts as a change.
     */
    suspend fun refresh() {
        var changed = false
        Logger.a(strings[12])
        try {
            val items = inboxManager.loadInstalledItems(this).sortedWith(InstalledItem.comparator())
            if (!sameItems(installedItems, items)) {
                installedItems = items
                changed = true
            }
        } catch (e: Throwable) {
            installedItems = emptyList()
            changed = true
            Logger.error(e, strings[4])
        }
        try {
            val items = extraItemsScanner.scan(this)
                .filter { item ->
                    item.launcherFile().exists() ||
                        (Platform.isMac() && resolveFile(item.folder.parentFile, strings[7]).exists())
                }
                .sortedWith(InstalledItem.comparator())
            if (!sameItems(orphanedItems, items)) {
                orphanedItems = items
                changed = true
            }
        } catch (e: Throwable) {
            orphanedItems = emptyList()
            changed = true
            Logger.error(e, strings[3])
        }
        mutex.withLock {
            ready = true
            if (!changed) {
                Logger.a(strings[11])
            } else {
                Logger.info(strings[30])
                // Example: installed items load unchanged but the scan throws, so orphanedItems
                // becomes empty, changed is true, and one update is emitted.
                updateSignal.emit()
            }
        }
    }

    companion object {
        // String table, decoded once on class load
        private val strings: Array<String> = run {
            // Data is read as length-prefixed chunks: each chunk is decoded into the next slot,
            // then the character after it gives the next chunk's length. When the first data runs
            // out, a second data string with its own key and starting length is read, then the
            // loop stops.
            val decoded = arrayOfNulls<String>(32)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = '/'.code
            var pos = -1
            var key = 73
            var secondPart = false
            while (true) {
                pos++
                decoded[count++] = decode(key, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                secondPart = true
                data = ""
                length = data.length
                chunk = '?'.code
                pos = -1
                key = 100
            }
            @Suppress("UNCHECKED_CAST")
            decoded as Array<String>
        }

        fun onChannelAllocated(channel: Channel2) {
            channel.dir.mkdirs()
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only single-character chunks get this extra XOR before decode; the method
                // expects at least one character.
                chars[0] = (chars[0].code xor 0x7e).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask is picked by position modulo 7, so the pattern repeats every seven
                // characters; for example index 9 gives 9 % 7 = 2 and mask 111.
                val mask = when (index % 7) {
                    0 -> 61
                    1 -> 89
                    2 -> 111
                    3 -> 31
                    4 -> 68
                    5 -> 35
                    else -> 126
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }

}
