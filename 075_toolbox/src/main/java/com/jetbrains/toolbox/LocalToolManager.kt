/*
 * Keeps two sorted lists of installed tools and of known installations whose files are gone, and
 * uses helper classes to install, remove, run and import tools. prepareTool creates the tool
 * directory, patches it, then registers the result with storage. refresh rebuilds both lists from
 * storage and remoteSource and fires changes when either list differs. afterRefresh runs its
 * callback at once if a refresh has already finished, otherwise it waits for the next change. The
 * refreshed flag and the change trigger are handled under one lock so these two paths cannot
 * interleave.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import org.tinylog.a.W7

/**
 * Serves the two lists to callers through AppConfig via getEntries and getMissingEntries.
 */
class LocalToolManager(private val storage: DirectoryManager,
                       private val remoteSource: LocalInstallationProvider,
                       private val settings: PersistentState,
                       private val resolver: FileItemCache,
                       private val errorReporter: UsageReporter) : AppConfig {
    /**
     * Sorted by Installation.comparator and replaced wholesale by refresh; it starts empty.
     */
    private val localEntries = SynchronizedList<Installation>()
    /**
     * Installations from remoteSource with no file on disk, sorted the same way.
     */
    private val missingEntries = SynchronizedList<Installation>()
    private val lock = ReentrantLock()
    private val changeSubject = ListenerRegistry<Unit>()
    val changes: ReadOnlyQueue<Unit>
        get() = changeSubject.readOnly()
    /**
     * Set by every completed refresh, even when both lookups failed, and never reset.
     */
    private var refreshed = false
    /**
     * The directory comes from the product group and channel, so repeated calls for the same pair
     * reuse it.
     */
    fun prepareTool(installRequest: EntryPair, downloadTask: DownloadTask, hooks: List<AbstractPluginHooks>): Pair<Installation, PatchMode> {
        val entry = installRequest.product
        val id = installRequest.channel
        val toolGroup = entry.group
        val installableToolDirectory = storage.resolveFile(toolGroup, id)
        if (!installableToolDirectory.exists()) {
            W7.b("${STRINGS[31]}$installableToolDirectory")
            installableToolDirectory.mkdirs()
        }
        val frame = Installation.metadataFile(installableToolDirectory)
        val patchInstaller = PatchInstaller(id, installRequest.group, installableToolDirectory, frame, downloadTask, settings, hooks)
        val patchResult = patchInstaller.install()
        // A FAILED patch throws with its label and nothing is registered.
        if (patchResult.appVersion == AppVersion.FAILED) {
            throw ErrorReporter.wrapError(patchResult.label)
        } else {
            val installationLocation = try {
                storage.register(installRequest.product, installableToolDirectory, id)
            } catch (regErr: Throwable) {
                throw ErrorReporter.wrapError("${STRINGS[1]}${regErr.message}", regErr)
            }
            return installationLocation to patchResult.patchMode
        }
    }

    fun removeTool(installation: Installation, taskId: DownloadTask) {
        W7.b("${STRINGS[12]}$installation")
        val cleaner = InstallationCleaner(installation, taskId)
        cleaner.run()
    }

    /**
     * scrollBackTask defaults to a no-op and is handed to UpdateInstaller2.
     */
    fun runTool(installation: Installation, task: DownloadTask, scrollBackTask: () -> Unit = { -> Unit }) {
        W7.b("${STRINGS[17]}$installation")
        val installer = UpdateInstaller2(installation, scrollBackTask, task)
        installer.install()
    }

    fun importTools(installations: List<Installation>, taskId: DownloadTask, bundles: List<File>, bundleLoaded: (Installation) -> Unit) {
        val fileProcessor = ItemProcessor(installations, bundles, bundleLoaded, taskId)
        fileProcessor.processAll()
    }

    fun createTask(installation: Installation): ApplicationLauncher {
        return ApplicationLauncher(installation, resolver)
    }

    override fun getEntries(): List<Installation> {
        return localEntries.items
    }

    override fun getMissingEntries(): List<Installation> {
        return missingEntries.items
    }

    fun refresh() {
        var hasChanges = false
        W7.a(STRINGS[21])
        try {
            // Sorting first lets listsEqual compare in a stable order, so a reordered listing
            // alone counts as no change.
            val elements = storage.listEntries().sortedWith(Installation.comparator())
            if (!FileUtils.listsEqual(localEntries.items, elements)) {
                localEntries.setItems(elements)
                hasChanges = true
            }
        } catch (exc: Throwable) {
            // A failed listing empties the list and counts as a change, so listeners see the empty
            // state.
            localEntries.clear()
            hasChanges = true
            W7.d(exc, STRINGS[14])
        }
        try {
            // Entries whose files are gone (on macOS a marker next to the launch file also counts as present)
            val untransferredEntries = remoteSource.findInstallations().filterNot { entry ->
                entry.resolveFile().exists() ||
                        (PlatformInfo.isMac() && FileUtils.childFile(entry.launchFile.parentFile, STRINGS[10]).exists())
            }
            val sorted = untransferredEntries.sortedWith(Installation.comparator())
            if (!FileUtils.listsEqual(missingEntries.items, sorted)) {
                missingEntries.setItems(sorted)
                hasChanges = true
            }
        } catch (exc: Throwable) {
            missingEntries.clear()
            hasChanges = true
            W7.d(exc, STRINGS[6])
        }
        // refreshed and the trigger are set under the lock so an afterRefresh call cannot check
        // the flag and subscribe in between.
        lock.lock()
        try {
            refreshed = true
            if (!hasChanges) {
                W7.a(STRINGS[32])
            } else {
                W7.b(STRINGS[2])
                changeSubject.trigger()
            }
        } finally {
            lock.unlock()
        }
    }

    /**
     * Finds the lowest free install id for this channel name among suffixes 0 to 30. For example,
     * if ids with suffixes 0 and 1 are taken, index 2 is returned.
     */
    fun createEntry(itemId: ItemId): ChannelLocation {
        val channels = itemId.name
        val alreadyInstalledChannelIds = getEntries()
            .filter { it.channelId.name == channels }
            .map { it.installId }
            .toSet()
        var index = 0
        val depth = 30
        // The bound is inclusive, so 31 candidates are tried.
        while (index <= depth) {
            val newId = "${STRINGS[20]}$index"
            if (!alreadyInstalledChannelIds.contains(newId)) {
                val result = ChannelLocation(false, storage.resolveInstallPath(channels, newId), channels, newId)
                // The chosen path may already hold files from earlier use, so it is cleared before
                // being handed out.
                directoryCleaner.deleteIfNotEmpty(result)
                return result
            } else {
                index++
            }
        }
        // Reached only when all 31 ids are taken; the error lists the ids in use.
        W7.d("${STRINGS[11]}${itemId.displayName}${STRINGS[30]}$alreadyInstalledChannelIds")
        throw Exception(STRINGS[25])
    }

    /**
     * The callback runs on the caller's thread while the lock is held. Before the first refresh it
     * subscribes to changes and re-enters on the next trigger, which then finds refreshed set.
     */
    fun afterRefresh(`fun`: () -> Unit) {
        lock.lock()
        try {
            if (refreshed) {
                W7.b(STRINGS[26])
                `fun`()
            } else {
                W7.b(STRINGS[24])
                changes.subscribe { afterRefresh(`fun`) }
            }
        } finally {
            lock.unlock()
        }
    }

    companion object {
        /**
         * One shared cleaner, used by createEntry.
         */
        val directoryCleaner = EmptyDirectoryCleaner()

        // Masked string table, decoded once when the class is loaded
        private val STRINGS: Array<String> = decodeStrings()

        /**
         * Fills 33 slots from blocks of (data, first chunk length, key). After each chunk, the
         * character at the next index gives the length of the following chunk, and a block ends
         * when the index reaches the end of data. The unchecked cast assumes all 33 slots were
         * filled.
         */
        private fun decodeStrings(): Array<String> {
            val strings = arrayOfNulls<String>(33)
            var count = 0
            // Each block is a run of chunks; every chunk after the first is preceded by its length
            for ((data, firstLength, key) in listOf(Triple("", 4, 110), Triple("", 9, 61))) {
                var chunkLength = firstLength
                var index = -1
                while (true) {
                    index++
                    strings[count++] = decode(key, toChars(data.substring(index, index + chunkLength)))
                    index += chunkLength
                    if (index >= data.length) break
                    chunkLength = data[index].code
                }
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        /**
         * Only a one-character chunk gets this extra xor before decode.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x4b).toChar()
            }
            return chars
        }

        /**
         * Each character is xored with the key combined with a mask picked by its position mod 7,
         * and the result is interned.
         */
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 20
                    1 -> 12
                    2 -> 14
                    3 -> 24
                    4 -> 73
                    5 -> 30
                    else -> 75
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
