/*
 * Keeps two sorted, lock-protected lists of product descriptors: installed entries read from
 * storage, and platform entries from itemSource whose files are absent on disk. refreshItems
 * rebuilds both lists and marks the manager ready. It notifies listeners through state only when
 * either list changed. whenReady runs a callback at once after the first refresh, or subscribes it
 * to state before then. Install, uninstall, update and batch work are handed to helper classes
 * built per call; allocateLocation picks the first free numbered channel directory for a package.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import org.tinylog.a.W7

class ItemManager2(
    private val storage: InstallManager,
    private val itemSource: SourceSelector,
    private val httpClient: SettingsStore2,
    private val reporter: FileDataStore,
    private val settings: UsageLogger,
) : ItemRepository {
    private val items: LockedList<ProductDescriptor> = LockedList()

    private val downloadedItems: LockedList<ProductDescriptor> = LockedList()

    /**
     * Becomes true at the end of every refreshItems and is never reset here; it is read and
     * written only while holding lock.
     */
    private var ready: Boolean = false

    /**
     * Serialises the ready flag and the listener fire with whenReady's check-then-subscribe, so a
     * callback is either run directly or subscribed before the fire.
     */
    private val lock: ReentrantLock = ReentrantLock()

    private val listeners: ListenerRegistry<Unit> = ListenerRegistry()

    val state: EventStream<Unit>
        get() = listeners.getFlow()

    /**
     * Patches files into the channel's directory, then registers that directory with storage. It
     * returns the registered descriptor paired with the applier's patch status.
     */
    fun install(
        channel: LaunchInfo,
        contexts: TransferTask,
        handlers: List<AbstractPackageHandler>,
    ): Pair<ProductDescriptor, ItemStatus> {
        val channelId = channel.getChannel().getChannelId()
        val handle = channel.getProduct()
        val installDir: File = storage.resolveArtifactFile(channelId, handle)
        // The directory must exist before the descriptor file path inside it is resolved and
        // patched.
        if (!installDir.exists()) {
            W7.i.b(strings[5] + installDir)
            installDir.mkdirs()
        }

        val descriptorFile = ProductDescriptor.parser.descriptorFile(installDir)
        val installer = PatchApplier(handle, channel.getPatchSet(), installDir, descriptorFile, contexts, httpClient, handlers)
        val result = installer.install()
        val status = result.getChannel()
        // A failed patch run stops here, so storage never registers a half-patched directory.
        if (status == ResultStatus.FAILED) {
            ErrorReporter2.throwError(result.getLabel())
        }
        // Any throwable from registration is rethrown through ErrorReporter2 with its message
        // appended and the original kept as cause.
        val installed = try {
            storage.install(channel.getChannel(), installDir, handle)
        } catch (e: Throwable) {
            ErrorReporter2.throwError(strings[26] + e.message, e)
        }
        return installed to result.getPatches()
    }

    fun uninstall(handle: ProductDescriptor, contexts: TransferTask) {
        W7.i.b(strings[29] + handle)
        val updateInstaller = UpdateInstaller(handle, contexts)
        updateInstaller.install()
    }

    /**
     * The callback defaults to a no-op and is handed to Installer unchanged.
     */
    fun update(update: ProductDescriptor, contexts: TransferTask, callback: () -> Unit = {}) {
        W7.i.b(strings[19] + update)
        val installer = Installer(update, callback, contexts)
        installer.install()
    }

    fun installBatch(
        products: List<ProductDescriptor>,
        contexts: TransferTask,
        handlers: List<File>,
        result: (ProductDescriptor) -> Unit,
    ) {
        val batchInstaller = BatchProcessor(products, handlers, result, contexts)
        batchInstaller.runAll()
    }

    fun createTaskFor(handle: ProductDescriptor): ProcessLauncher {
        return ProcessLauncher(handle, reporter)
    }

    override fun getDownloadedItems(): List<ProductDescriptor> {
        return downloadedItems.getItems()
    }

    override fun getInstalledItems(): List<ProductDescriptor> {
        return items.getItems()
    }

    /**
     * Each list is refreshed in its own try block, so a failure on one side does not stop the
     * other. A failure clears that list and counts as a change, so listeners observe the empty
     * state.
     */
    fun refreshItems() {
        var changes = false
        W7.i.a(strings[0])

        try {
            // Sorting with the parser's comparator keeps the equality check from reporting a
            // change that is only a difference in listing order.
            val sortedWith = storage.listEntries().sortedWith(ProductDescriptor.parser.getComparator())
            if (!FileUtils.areListsEqual(items.getItems(), sortedWith)) {
                items.setItems(sortedWith)
                changes = true
            }
        } catch (e: Throwable) {
            items.clear()
            changes = true
            W7.i.d(e, strings[4])
        }

        try {
            // keeps the entries whose files are not present on disk
            val dest = itemSource.selectPlatforms().filterNot {
                // On macOS, an entry also counts as present when its directory's parent holds the
                // file named by strings[15].
                it.resolveFile().exists() ||
                    PlatformInfo.current.isMac() &&
                    FileUtils.resolveFile(it.getDirectory().getParentFile(), strings[15]).exists()
            }

            val select = dest.sortedWith(ProductDescriptor.parser.getComparator())
            if (!FileUtils.areListsEqual(downloadedItems.getItems(), select)) {
                downloadedItems.setItems(select)
                changes = true
            }
        } catch (e: Throwable) {
            downloadedItems.clear()
            changes = true
            W7.i.d(e, strings[28])
        }
        val reentrant = lock
        reentrant.lock()

        try {
            // ready is set before firing, under the same lock whenReady takes.
            ready = true
            if (changes) {
                W7.i.b(strings[1])
                listeners.fire()
            } else {
                W7.i.a(strings[3])
            }
        } finally {
            reentrant.unlock()
        }
    }

    /**
     * Collects channel ids already used by installed items of the same package and tries
     * strings[23] with suffixes 0 to 30, which gives 31 candidates. For example, if suffixes 0 and
     * 1 are taken, suffix 2 is returned. The chosen location goes through directoryCleaner before
     * it is returned. When all 31 candidates are taken, it logs and throws.
     */
    fun allocateLocation(channel: ProductHandle): ChannelInstallation {
        val channelId = channel.getPackage()

        val location = getInstalledItems()
            .filter { it.getHandle().getPackage() == channelId }
            .map { it.getChannelId() }
            .toSet()

        for (counter in 0..30) {
            val channelName = strings[23] + counter

            if (!location.contains(channelName)) {
                val channelInstallation = ChannelInstallation(false, storage.resolveFile(channelId, channelName), channelId, channelName)
                directoryCleaner.deleteIfEmpty(channelInstallation)
                return channelInstallation
            }
        }

        W7.i.d(strings[10] + channel.serialize() + strings[12] + location)

        throw Exception(strings[20])
    }

    fun whenReady(callback: () -> Unit) {
        val reentrant = lock
        reentrant.lock()

        try {
            if (ready) {
                W7.i.b(strings[30])
                callback.invoke()
            } else {
                W7.i.b(strings[14])
                state.subscribe { callback() }
            }
        } finally {
            reentrant.unlock()
        }
    }

    companion object {
        private val strings: Array<String>

        /**
         * One cleaner instance is shared by every ItemManager2.
         */
        val directoryCleaner: EmptyDirectoryCleaner = EmptyDirectoryCleaner()

        /**
         * Fills the 33-entry table by cutting a blob into segments and passing each segment
         * through mixString with the current key. The first segment's length is fixed, and each
         * later length is the code of the char that follows the previous segment. A second blob
         * with key 32 supplies the remaining entries.
         */
        init {
            val table = arrayOfNulls<String>(33)
            var index = 0
            var blob = ""
            var blobLength = blob.length
            var segmentLength = 42
            var position = -1
            var key = 20
            var lastBlob = false
            while (true) {
                position++
                val segment = blob.substring(position, position + segmentLength)
                table[index++] = mixString(key, charsOf(segment))
                position += segmentLength
                if (position < blobLength) {
                    segmentLength = blob[position].code
                    continue
                }
                if (lastBlob) {
                    break
                }
                // the remaining entries come from a second blob decoded with another key
                blob = ""
                blobLength = blob.length
                segmentLength = 12
                position = -1
                key = 32
                lastBlob = true
            }
            strings = table as Array<String>
        }

        private fun charsOf(origin: String): CharArray {
            val chars = origin.toCharArray()
            // Only single-char segments get the extra XOR with 0x49 before mixString.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x49).toChar()
            }
            return chars
        }

        /**
         * XORs each char with prev xor a salt that cycles every 7 positions. For example, at i =
         * 8, 8 % 7 = 1 picks salt 125, and with prev 20 the mask is 20 xor 125 = 105.
         */
        private fun mixString(prev: Int, chars: CharArray): String {
            val size = chars.size
            var i = 0

            while (i < size) {
                val salt = when (i % 7) {
                    0 -> 96
                    1 -> 125
                    2 -> 120
                    3 -> 93
                    4 -> 113
                    5 -> 89
                    else -> 73
                }
                chars[i] = (chars[i].code xor (prev xor salt)).toChar()
                i++
            }

            // Interning returns the canonical instance of equal strings.
            return String(chars).intern()
        }
    }
}
