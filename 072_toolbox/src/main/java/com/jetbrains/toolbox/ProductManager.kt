/*
 * Keeps two sorted lists of products, installed ones and available ones, and runs install, patch
 * and removal steps through helper classes. refresh() rebuilds both lists from the installer and
 * the provider lookup. It then marks the manager initialized under a lock and fires a change event
 * whenever either list was replaced or cleared. whenReady either runs a callback at once or
 * subscribes to those events and tries again. startInstall patches into a resolved directory and
 * then registers the entry, while allocateInstanceFor picks the first free numbered instance key.
 */
package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.locks.ReentrantLock
import org.tinylog.a.W9

class ProductManager(private val updateInstaller: UpdateInstaller2, private val downloadManager: ProviderSelector, private val settingsManager: SettingsManager, private val fileDataStore: FileDataStore, private val refresher: FeedRefresher) : SettingsStore {
    /**
     * Replaced wholesale by refresh and kept in AppContext.comparator order; getInstalled reads
     * it.
     */
    private val installedStore = ObservableList<AppContext>()
    private val availableStore = ObservableList<AppContext>()
    /**
     * Becomes true at the end of the first refresh and is never reset; it is read and written only
     * while lock is held.
     */
    private var initialized: Boolean = false
    private val lock = ReentrantLock()
    private val changeListeners = ListenerRegistry<Unit>()
    val changes get() = changeListeners.getView()
    /**
     * Creates the destination directory if missing and applies the patch into it. A FAILED result
     * aborts before any entry is registered, and an installEntry failure is rethrown with its
     * message appended. The result pairs the new entry with the patch mode used.
     */
    fun startInstall(version: ItemWithDetails, supervisor: Listener,
                     longRunning: List<Context>): Pair<AppContext, PatchMode> {
        val channelId = version.getInfo().getChannelId()
        val dstFile = updateInstaller.resolveEntryFile(channelId, version.getVersion())
        if (!dstFile.exists()) {
            W9.i.b(stringTable[2] + dstFile)
            dstFile.mkdirs()
        }
        val dstFileUrl = AppContext.resolveFile(dstFile)
        val result = PatchApplier(version.getVersion(), version.getBundle(), dstFile, dstFileUrl, supervisor, settingsManager, longRunning).apply()
        if (result.getProduct() == Product.FAILED) {
            throwWrapped(result.getChannel())
        }
        val entry = try {
            updateInstaller.installEntry(version.getInfo(), dstFile, version.getVersion())
        } catch (ex: Throwable) {
            throwWrapped(stringTable[29] + ex.message, ex)
        }
        return entry to result.getPatchMode()
    }

    fun uninstall(product: AppContext, supervisor: Listener) {
        W9.i.b(stringTable[25] + product)
        CleanupTask(product, supervisor).execute()
    }

    /**
     * The callback defaults to a no-op and is handed to Installer along with the supervisor.
     */
    fun uninstall(product: AppContext, supervisor: Listener, callback: () -> Unit = {}) {
        W9.i.b(stringTable[21] + product)
        Installer(product, callback, supervisor).install()
    }

    fun uninstall(versions: List<AppContext>, supervisor: Listener, files: List<File>, progressCallback: (AppContext) -> Unit) {
        BatchInstaller(versions, files, progressCallback, supervisor).installAll()
    }

    fun createInstallerFor(product: AppContext): Operation {
        return Operation(product, fileDataStore)
    }

    override fun getAvailable(): List<AppContext> {
        return availableStore.getItems()
    }

    override fun getInstalled(): List<AppContext> {
        return installedStore.getItems()
    }

    fun refresh() {
        var changed = false

        W9.i.a(stringTable[22])
        try {
            // Sorting with the same comparator used for stored lists keeps the comparison and the
            // stored order consistent.
            val sorted = updateInstaller.listEntries().sortedWith(AppContext.comparator)
            if (!listsEqual(installedStore.getItems(), sorted)) {
                installedStore.setItems(sorted)
                changed = true
            }
        } catch (e: Throwable) {
            // Any failure empties the list and counts as a change, so readers see no stale entries
            // and listeners are still told.
            installedStore.clear()
            changed = true
            W9.i.d(e, stringTable[23])
        }

        try {
            // Drops providers whose installation file already exists and, on macOS only, those
            // whose location's parent directory holds the file named by the table entry.
            val available = downloadManager.findProviders().filterNot {
                it.installationFile().exists() ||
                    (Platform.isMac && childFile(it.location.parentFile, stringTable[0]).exists())
            }.sortedWith(AppContext.comparator)
            if (!listsEqual(availableStore.getItems(), available)) {
                availableStore.setItems(available)
                changed = true
            }
        } catch (e: Throwable) {
            availableStore.clear()
            changed = true
            W9.i.d(e, stringTable[14])
        }
        // Setting the flag and firing under the same lock means a concurrent whenReady either
        // waits and then sees initialized, or has already subscribed before the event fires.
        lock.lock()
        try {
            initialized = true
            if (changed) {
                W9.i.b(stringTable[5])
                fireEvent(changeListeners)
            } else {
                W9.i.a(stringTable[26])
            }
        } finally {
            lock.unlock()
        }
    }

    /**
     * Collects channel ids of installed products sharing the artifact's name, then tries keys with
     * suffixes 0 through 30. For example, if suffixes 0 and 1 are taken, suffix 2 is chosen. Its
     * directory is emptied and returned. If all 31 are taken, it logs and throws.
     */
    fun allocateInstanceFor(baseVersion: Artifact): ChannelLocation {
        val name = baseVersion.getName()
        val all = getInstalled()
        val instances = all.filter { t -> t.getData().getName() == name }.map { it.getChannelId() }.toSet()
        for (i in 0..30) {
            val instanceKey = stringTable[8] + i
            if (!instances.contains(instanceKey)) {
                val instanceDir = updateInstaller.resolveInDirectory(name, instanceKey)
                val loc = ChannelLocation(false, instanceDir, name, instanceKey)
                prepareLocation(loc)
                return loc
            }
        }
        W9.i.d(stringTable[3] + baseVersion.sign() + stringTable[30] + instances)
        throw Exception(stringTable[17])
    }

    fun whenReady(callback: () -> Unit) {
        lock.lock()
        try {
            if (initialized) {
                W9.i.b(stringTable[1])
                callback()
            } else {
                W9.i.b(stringTable[18])
                // The subscriber re-enters whenReady on each event. If the event fires inside
                // refresh, the ReentrantLock lets the same thread lock again, and it now finds
                // initialized true.
                changes.subscribe { whenReady(callback) }
            }
        } finally {
            lock.unlock()
        }
    }

    companion object {

        private val stringTable = buildStringTable()

        fun prepareLocation(location: ChannelLocation) {
            // Clears whatever a previous instance left in the directory, so allocation always
            // hands back an empty location.
            location.deleteContents()
        }

        // Packed entries: each chunk is followed by the length of the next one.
        private fun buildStringTable(): Array<String> {
            // Holds 33 entries, filled in order across two packed parts. The first part starts
            // with a 5-character chunk and key 39, and the second starts with an 8-character chunk
            // and key 121.
            val table = arrayOfNulls<String>(33)
            var idx = 0
            var packed = ""
            var length = packed.length
            var chunkLength = 5
            var key = 39
            var pos = -1
            var lastPart = false
            while (true) {
                pos++
                table[idx++] = decrypt(key, decodeChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < length) {
                    chunkLength = packed[pos].code
                    continue
                }
                if (lastPart) break
                packed = ""
                length = packed.length
                chunkLength = 8
                key = 121
                pos = -1
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            return table as Array<String>
        }

        /**
         * Only a one-character chunk gets an extra xor with 76; longer chunks pass through
         * unchanged.
         */
        private fun decodeChars(s1: String):CharArray {
            val cc = s1.toCharArray();
            if (cc.size < 2 ) {
                cc[0] = (cc[0].code xor 76).toChar();
            }
            return cc;
        }

        /**
         * Each character is xored with ikey combined with a value cycling every 7 positions. For
         * example, with key 39, index 0 uses 39 xor 12 = 43. Results are interned, so repeated
         * lookups share one instance.
         */
        private fun decrypt(ikey:Int, cc:CharArray):String {
            for (ii in cc.indices) {
                val key = ikey xor when (ii % 7) {
                    0 -> 12
                    1 -> 54
                    2 -> 59
                    3 -> 75
                    4 -> 84
                    5 -> 21
                    else -> 76
                }
                cc[ii] = (cc[ii].code xor key).toChar()
            }
            return String(cc).intern()
        }
    }
}
