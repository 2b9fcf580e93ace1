/*
 * Keeps two sorted lists of tools, one from the app directory listing and one from the renderer
 * selector, together with the channels created for new installs, and notifies subscribers when
 * these lists change. `refresh` rebuilds both lists and replaces each one only when its contents
 * differ. It then marks the instance loaded and emits a change event while holding the mutex.
 * `runWhenReady` uses the same mutex to either run its action at once or subscribe it to a later
 * change event. `createChannel` records each new channel's descriptor in `channelItems`, and
 * `removedTools` and `isInstalled` compare against that map.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.serialization.AppDescriptor
import kotlinx.coroutines.sync.Mutex
import org.tinylog.kotlin.Logger
import java.io.File

class ToolboxOwner(private val appDirManager : AppDirManager,
                   private val rendererSelector : RendererSelector,
                   private val settingsManager : SettingsManager,
                   private val settingsStore : FileSettingsStore,
                   private val installerHandler : InstallerHandler,
                   private val statistics : ToolboxStatistics) : InstalledToolsProvider, ChannelLocator {
    /**
     * Caches one channel object per directory, so repeated lookups of the same directory return
     * the same instance.
     */
    private val channelsByDir = mutableMapOf<File, ShellLaunchersEvent>()
    /**
     * Filled from `appDirManager.listInstallations` and exposed as `detectedTools`.
     */
    private var items: List<InstalledTool> = emptyList()
    /**
     * Filled from `rendererSelector.selectItems` after filtering, and exposed as `installedTools`.
     */
    private var existingItems: List<InstalledTool> = emptyList()
    /**
     * Channels made by the suspend `createChannel`, each mapped to the descriptor it was created
     * for.
     */
    private val channelItems = mutableMapOf<ShellLaunchersEvent, AppDescriptor>()
    /**
     * Set by the first `refresh` even when both listings failed, so waiting actions are released
     * either way.
     */
    private var loaded = false
    private val mutex = Mutex()
    private val changes = StateHolder<Unit>()

    override val installedTools: List<InstalledTool>
        get() = existingItems

    override val detectedTools: List<InstalledTool>
        get() = items

    override val removedTools: List<InstalledTool>
        get() {
            // Keeps only channels whose directory matches no detected tool. Each one is rebuilt
            // from its descriptor's JSON, with the resolved target path passed as both directory
            // arguments.
            return channelItems.filter { channelItemEntry -> items.none { channelItemEntry.key.dir == it.channel.dir } }.map { channelItemEntry ->
                val targetFile = channelItemEntry.key.dir.resolveFile(channelItemEntry.value.getName())

                val dir = targetFile.absolutePath

                val value = channelItemEntry.value
                InstalledTool.FACTORY.createToolFromItem(
                    value.toJsonObject(),
                    dir,
                    dir,
                    channelItemEntry.key
                )
            }.toList()
        }

    fun observeChanges() = changes.getEmitter()

    suspend fun install(installItem: PatchResult,
                        channel: ShellLaunchersEvent,
                        progress: ProgressController,
                        activationHandlers: List<ActivationHandler>): Pair<InstalledTool, InstallationInfo> {
        val descriptor = installItem.status
        val appDirs = appDirManager
        val dir = appDirs.resolveInstallDir(channel.channelId, descriptor)
        // The result of `mkdirs` is not checked here.
        if (!dir.exists()) {
            Logger.info(STRINGS[27] + dir)
            dir.mkdirs()
        }
        val metadataFile = InstalledTool.FACTORY.metadataFile(dir)
        val outcome = InstallationTask(descriptor, installItem.artifact, dir, metadataFile, progress,
            settingsManager, installerHandler, activationHandlers).run()
        // A failed task stops the install before the installation is loaded from disk.
        if (outcome.status == InstallStatus.FAILED) {
            fail(outcome.message)
        }
        // Any error while loading the new installation is passed to `fail` with its message
        // appended and the original error attached.
        val tool = try {
            appDirs.loadInstallation(channel, dir, descriptor)
        } catch (e: Throwable) {
            fail(STRINGS[10] + e.message, e)
        }
        return tool to outcome.details
    }

    suspend fun remove(item: InstalledTool,
                       progress: ProgressController) {
        Logger.info(STRINGS[9] + item)
        InstallationRemover(item, progress).removeInstallation()
    }

    suspend fun removeWithCallback(item: InstalledTool,
                                   progress: ProgressController, beforeRemove: suspend () -> Unit = LocalApplicationsUpdate()) {
        Logger.info(STRINGS[4] + item)
        CleanupTask(item, beforeRemove, progress).runCleanup()
    }

    suspend fun removeStale(
        items: List<InstalledTool>,
        progress: ProgressController,
        latestDirs: List<File>,
        beforeRemove: suspend (InstalledTool) -> Unit
    ) {
        ItemProcessor(items, latestDirs, beforeRemove, progress).processItems()
    }

    fun createInstaller(item: InstalledTool): AppLauncher {
        return AppLauncher(item, settingsStore)
    }

    suspend fun refresh() {
        // True when either list changed. A listing that throws clears its list and also counts as
        // a change, so subscribers hear about the failure.
        var managedItems = false
        Logger.a(STRINGS[13])

        try {
            val app = appDirManager.listInstallations(this).sortedWith(InstalledTool.FACTORY.comparator)
            if (!listsEqual(items, app)) {
                items = app
                managedItems = true
            }
        } catch (e: Throwable) {
            items = emptyList()
            managedItems = true
            Logger.error(e, STRINGS[25])
        }

        try {
            // Drops tools whose marker file exists. On macOS it also drops tools whose file's
            // parent directory contains the entry `STRINGS[20]`.
            val install = rendererSelector.selectItems(this).filterNot {
                val isFile = it.markerFile().exists()
                if (isFile) {
                    true
                } else if (Settings.isMacOs) {
                    it.file.parentFile.resolveFile(STRINGS[20]).exists()
                } else {
                    false
                }
            }.sortedWith(InstalledTool.FACTORY.comparator)
            if (!listsEqual(existingItems, install)) {
                existingItems = install
                managedItems = true
            }
        } catch (e: Throwable) {
            existingItems = emptyList()
            managedItems = true
            Logger.error(e, STRINGS[18])
        }

        // Setting `loaded` and emitting under the same lock that `runWhenReady` takes means an
        // action either sees `loaded` as true or is subscribed before this emission.
        mutex.lock(null)
        try {
            loaded = true
            if (!managedItems) {
                Logger.a(STRINGS[7])
                return
            }

            Logger.info(STRINGS[0])
            changes.emitUnit()
        } finally {
            mutex.unlock(null)
        }
    }

    suspend fun createChannel(item: PatchResult, progress: ProgressController): ShellLaunchersEvent {
        val applicationId = item.status.id

        // Channel names already used by detected tools of the same application are excluded from
        // the candidate ids.
        val existingChannelIds = detectedTools.filter {
            it.settings.id == applicationId
        }.map { it.channelName }.toSet()

        mutex.lock(null)
        try {
            // Tries the suffixes 0 to 64 inclusive, which is 65 candidates, and takes the first id
            // free in both sources. For example, if suffixes 0 and 1 are taken, the id ending in 2
            // is used.
            for (index in 0..64) {
                val channelId = STRINGS[24] + index
                if (!(channelId in existingChannelIds) && !(channelItems.keys.any { it.applicationId == item.status.id && it.channelId == channelId }) ) {
                    val dir = appDirManager.resolveAppDir(applicationId, channelId)

                    dir.mkdirs()
                    // Records the descriptor, launches a follow-up job on the progress
                    // controller's secondary flow and emits a change, all while the lock is still
                    // held.
                    val channel = ShellLaunchersEvent(false, dir, applicationId, channelId, true).apply {
                        channelItems[this] = item.status
                        progress.getSecondaryFlow().launch(LocalApplicationsRemove(this, null, this@ToolboxOwner, existingChannelIds, item, applicationId, progress))
                        changes.emitUnit()
                    }
                    clearDirectory(channel)
                    return channel
                }
            }
        } finally {
            mutex.unlock(null)
        }
        // Reached only when every candidate id is taken. The exception is thrown after the lock
        // has been released.
        Logger.c(STRINGS[19] + item.describe() + STRINGS[5] + existingChannelIds)
        throw Exception(STRINGS[22])
    }

    override fun createChannel(dir: File, applicationId: String, channelId: String, detected: Boolean): ShellLaunchersEvent {
        // Only the first call's arguments take effect for a given directory. Later calls with
        // different ids or a different `detected` flag get the cached channel.
        return channelsByDir.computeIfAbsent(dir, ChannelFactory(detected, dir, applicationId, channelId))
    }

    /**
     * The action runs while the non-reentrant `Mutex` is held, so an action that calls `refresh`
     * or the suspend `createChannel` would wait on itself forever.
     */
    suspend fun runWhenReady(action: suspend () -> Unit) {
        mutex.lock(null)
        try {
            if (!loaded) {
                Logger.info(STRINGS[16])
                observeChanges().subscribe(SuspendBlockRunner(null, this, action))
            } else {
                Logger.info(STRINGS[23])
                action.invoke()
            }

        } finally {
            mutex.unlock(null)
        }

    }

    override fun isInstalled(channel: ShellLaunchersEvent): Boolean {
        // Matches by directory alone, and only against channels created through the suspend
        // `createChannel`.
        return channelItems.keys.any { it.dir == channel.dir }
    }


    companion object {
        private val STRINGS: Array<String> = decodeStrings()

        fun clearDirectory(channel: ShellLaunchersEvent) {
            DirectoryCleaner().clearDirectory(channel)
        }

        // Builds the string table from two length-prefixed encoded blocks
        private fun decodeStrings(): Array<String> {
            val strings = Array(32) { "" }
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '?'.code
            var offset = -1
            var key = 62
            var lastPart = false
            while (true) {
                offset++
                strings[count++] = decode(key, prepareChars(data.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastPart) {
                    return strings
                }
                lastPart = true
                data = ""
                length = data.length
                chunkLength = '/'.code
                offset = -1
                key = 77
            }
        }

        private fun prepareChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x19).toChar()
            }
            return chars
        }

        /**
         * XORs each character with the key combined with a mask that repeats every seven
         * positions, then interns the result so equal table entries share one instance.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val mask = when (position % 7) {
                    0 -> 74
                    1 -> 16
                    2 -> 22
                    3 -> 30
                    4 -> 104
                    5 -> 71
                    else -> 25
                }
                chars[position] = (chars[position].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

}
