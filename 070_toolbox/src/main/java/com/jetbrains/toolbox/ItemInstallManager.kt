/*
 * Tracks application items for a manager that installs, removes and scans them, keeping cached
 * lists of installed items, known-but-absent items and pending channels. scan() rebuilds the
 * installed and known lists under the mutex and emits on changeFlow when either differs.
 * registerChannel() reserves a free channel id and records it in channelStates until its progress
 * finishes, and listPendingItems() shows these reservations as items. withLocked() defers work
 * until the first scan has run. Log messages come from a table built once in the companion.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.model.PluginDescriptor
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.tinylog.kotlin.Logger
import java.io.File

class ItemInstallManager(
    private val pathResolver: PathResolver,
    private val source: ItemSource,
    private val settings: SettingsManager,
    private val settingsRepository: FileSettingsRepository,
    private val authRepository: AuthTokenRepository,
    private val statistics: StatisticsReporter,
) : ItemStore, ItemProvider {


    /**
     * Each emit() on changes reaches subscribers of this flow: after a scan that changed a list,
     * and when a pending channel is added or dropped.
     */
    val changeFlow: ReadOnlyFlow<Unit>
        get() = changes.flow()

    /**
     * Caches one ChannelKey per directory so repeated lookups for a directory share a single key.
     */
    private val channelDirs = mutableMapOf<File, ChannelKey>()
    /**
     * Held by scan(), the channel search in registerChannel(), the removal of a pending channel
     * and withLocked().
     */
    private val mutex = Mutex()
    private val changes = EventEmitter<Unit>()
    private var knownItems: List<AppItem> = emptyList()
    private var installedItems: List<AppItem> = emptyList()
    /**
     * Channels reserved by registerChannel() whose install has not finished, each mapped to the
     * descriptor being installed.
     */
    private val channelStates: MutableMap<ChannelKey, PluginDescriptor> = mutableMapOf()
    /**
     * Set only at the end of scan(); withLocked() checks it to decide whether to run its action
     * now or wait for a change event.
     */
    private var loaded = false

    /**
     * Creates the item directory if needed, runs UpdateInstaller2 into it, then reloads the item
     * from disk so the returned AppItem matches the installed files.
     */
    suspend fun installItem(
        installItem: InstallRequest,
        channel: ChannelKey,
        progress: ProgressController,
        activationHandlers: List<PipelineHandler>,
    ): Pair<AppItem, InstallReport> {
        val descriptor = installItem.descriptor()

        val targetDir = pathResolver.itemDir(channel.channelId(), descriptor)
        if (!targetDir.exists()) {
            Logger.info(strings[24] + targetDir)
            targetDir.mkdirs()
        }

        val cacheDir = AppItem.cacheDir(targetDir)

        val installer = UpdateInstaller2(
            descriptor,
            installItem.action(),
            targetDir,
            cacheDir,
            progress,
            settings,
            authRepository,
            activationHandlers
            )

        val result = installer.run()
        // A FAILED status ends the install through ErrorLog.fail before any item is loaded.
        if (result.status() == InstallStatus.FAILED) {
            ErrorLog.fail(result.message())
        }
        // Any error while loading the installed item is reported through ErrorLog.fail with the
        // original exception attached.
        val item = try {
            pathResolver.loadItem(channel, targetDir, descriptor)
        } catch (e: Throwable) {
            ErrorLog.fail(strings[12] + e.message, e)
        }
        return Pair(item, result.report())
    }

    /**
     * Each of these three methods logs and runs one action object that does the work with the
     * given progress controller.
     */
    suspend fun eraseItem(item: AppItem, progress: ProgressController) {
        Logger.info(strings[19] + item)
        EraseItemAction(item, progress).run()
    }

    suspend fun removeItem(item: AppItem, progress: ProgressController, beforeRemove: suspend () -> Unit = {}) {
        Logger.info(strings[27] + item)
        ItemRemoveAction(
            item,
            beforeRemove,
            progress
           ).run()
    }

    suspend fun removeItems(
        items: List<AppItem>,
        progress: ProgressController,
        latestDirs: List<File>,
        beforeRemove: suspend (AppItem) -> Unit,
    ) {
        CleanupAction(
            items,
            latestDirs,
            beforeRemove,
            progress
        ).run()
    }

    fun itemSource(item: AppItem): ItemDetails {
        return ItemDetails(item, settingsRepository)
    }

    override fun listKnownItems(): List<AppItem> {
        return knownItems
    }

    override fun listInstalledItems(): List<AppItem> {
        return installedItems
    }

    override fun listPendingItems(): List<AppItem> {
        // A reservation counts as pending only while no installed item has a channel directory
        // equal to its key's directory.
        val pendingChannels = channelStates.filterKeys { key ->
            installedItems.any { key.dir() == it.channel().dir() }.not()
        }

        return pendingChannels.map { (key, value) ->
            val wrapperDir = FileUtils.resolve(key.dir(), value.installPath()).absolutePath
            AppItem.fromJson(value.toJson(), wrapperDir, wrapperDir, key)
        }.toList()
    }

    override fun channelFor(dir: File, applicationId: String, channelId: String, detected: Boolean): ChannelKey {
        // The first call for a directory fixes the key: a later call for the same directory with
        // other ids or detected flag gets the cached key unchanged.
        return channelDirs.computeIfAbsent(dir) {
            ChannelKey(detected, dir, applicationId, channelId)
        }
    }

    /**
     * The installed and known lists are each rebuilt in their own try block, so a failure in one
     * resets only that list to empty and still counts as a change.
     */
    suspend fun scan() {
        mutex.withLock {
            var changed = false

            Logger.a(strings[29])
            try {
                val installedItemsList = pathResolver.scanInstalled(this@ItemInstallManager)
                val itemOrder = AppItem.comparator()
                val list = installedItemsList.sortedWith(itemOrder)

                // Lists are sorted with the same comparator before comparison, so order alone does
                // not trigger a change event.
                if (!FileUtils.sameItems(installedItems, list)) {
                    installedItems = list
                    changed = true
                }

            } catch (e: Throwable) {
                installedItems = emptyList()
               changed = true
                Logger.error(e, strings[26])
            }

            try {
                // Keeps only the items whose files are not present on disk
                val list = source.listItems(this@ItemInstallManager).filter { item ->
                    val isInstalled = item.primaryFile().exists()
                    // With the alternate layout, an item also counts as present when the file
                    // named by strings[6] exists in its install directory's parent.
                    val found = if (isInstalled) true else PlatformInfo.hasAlternateLayout() && FileUtils.resolve(item.installDir().parentFile, strings[6]).exists()
                    found.not()
                }.sortedWith(AppItem.comparator())

                if (!FileUtils.sameItems(knownItems, list)) {
                    knownItems = list
                    changed = true
                }
            } catch (e: Throwable) {
                knownItems = emptyList()
                changed = true
                Logger.error(e, strings[21])
            }

            // Set even if both lookups failed, so withLocked() treats the manager as loaded after
            // any scan.
            loaded = true
            if (changed) {
                Logger.info(strings[4])
                changes.emit()
            } else {
                Logger.a(strings[13])
            }
        }
    }

    /**
     * The set of channel ids already used by this application's installed items is read before the
     * lock is taken.
     */
    suspend fun registerChannel(item: InstallRequest, progress: ProgressController): ChannelKey {
        val appApplicationId = item.descriptor().applicationId()
        val appDirs = listInstalledItems().filter {
            it.descriptor().applicationId() == appApplicationId
        }.map { it.channelId() }.toSet()

        mutex.withLock {
            var digestPendingChannels = 0
            val digestLimitTextHandlers = 64

            // Tries suffixes 0 through 64 inclusive, 65 candidates: if installed items use
            // suffixes 0 and 1 and nothing is pending, suffix 2 is picked.
            while (digestPendingChannels <= digestLimitTextHandlers) {
                val channelId = "${strings[8]}$digestPendingChannels"
                if (!appDirs.contains(channelId)) {

                    // Skips ids already reserved by a pending install of the same application, so
                    // two concurrent installs get different channels.
                    if (channelStates.keys.any { it.applicationId() == item.descriptor().applicationId() && it.channelId() == channelId }.not()) {
                        val channelDir = pathResolver.channelDir(appApplicationId, channelId)
                        channelDir.mkdirs()

                        val newChannelKey = ChannelKey(false, channelDir, appApplicationId, channelId, true)
                        channelStates[newChannelKey] = item.descriptor()

                        // The reservation is dropped under the mutex when the progress finishes,
                        // and the change is emitted after the lock is released.
                        progress.lifecycle().onFinished {
                            mutex.withLock {
                                channelStates.remove(newChannelKey)
                            }
                            changes.emit()
                        }


                        changes.emit()

                        onChannelRegistered(newChannelKey)
                        return newChannelKey
                    }

                }
                digestPendingChannels++
            }
        }

        Logger.c(strings[17] + item.name() + strings[20] + appDirs)
        throw Exception(strings[25])
    }

    /**
     * Before the first scan the action is not run now but handed to a changeFlow subscriber that
     * runs it under the mutex; once loaded it runs directly while the lock is held.
     */
    suspend fun withLocked(action: suspend () -> Unit) {
        mutex.withLock {
            if (loaded.not()) {
                Logger.info(strings[2])
                changeFlow.subscribe {
                    mutex.withLock {
                        action()
                    }
                }
            } else {
                Logger.info(strings[28])
                action.invoke()
            }
        }
    }

    /**
     * Matches on directory only, like listPendingItems, not on key identity.
     */
    override fun hasPendingChannel(channel: ChannelKey): Boolean = channelStates.any { it.key.dir() == channel.dir() }

    companion object {
        // Message table, decoded once when the class is loaded
        private val strings: Array<String> = decodeStrings()

        fun onChannelRegistered(channel: ChannelKey) {
            Logger.info("Registered channel $channel")
        }

        /**
         * Fills the table from two strings: each chunk is decoded and stored, and the character
         * right after a chunk gives the next chunk's length. The first string uses key 110 and
         * first chunk length 12; the second uses key 9 and first chunk length 7.
         */
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(32)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = 12
            var index = -1
            var key = 110
            var lastBlock = false
            while (true) {
                index++
                table[count++] = decodeChars(key, toKeyedChars(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                lastBlock = true
                data = ""
                length = data.length
                chunkLength = 7
                index = -1
                key = 9
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        private fun toKeyedChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                // Only single-character chunks get this extra XOR with 0x15 before the main
                // decoding.
                chars[0] = (chars[0].code xor 0x15).toChar()
            }
            return chars
        }

        private fun decodeChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles with period seven over character positions, so positions 0 and 7
                // share a mask.
                val mask = when (index % 7) {
                    0 -> 92
                    1 -> 6
                    2 -> 106
                    3 -> 70
                    4 -> 22
                    5 -> 108
                    else -> 21
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Each character is XORed with the key combined with its position mask; the result is
            // interned, so repeated messages share one String instance.
            return String(chars).intern()
        }
    }
}
