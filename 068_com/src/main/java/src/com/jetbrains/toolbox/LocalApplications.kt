/*
 * Keeps the in-memory view of installed, detected and in-progress applications, and hands install,
 * uninstall, build removal, clean-up and launch requests to action objects. updateLocalFeed
 * rescans both feeds. It replaces a cached sorted list only when the new contents differ, then
 * fires the update signal. Its first call also opens the gate that awaitInitialDetection waits on.
 * allocNewChannel reserves a fresh channel directory and records a placeholder until that
 * install's progress finishes; getLocalInstallingItems lists these placeholders until an installed
 * item appears in the same directory.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.feed.RemoteFeedItem
import java.io.File
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.tinylog.kotlin.Logger

class LocalApplications(
    private val localFeed: LocalApplicationsFeed,
    private val detectedFeed: DetectedApplicationsFeed,
    private val downloadManager: DownloadManager,
    private val appSettings: ChannelSettingsManager,
    private val accountManager: AccountManager,
) : LocalFeedItemsProvider, LocalChannelProvider {
    /**
     * Channels cached by directory, so repeated lookups for one directory return the same
     * LocalChannel object; getChannel adds entries and nothing here removes them.
     */
    private val myLocalChannels = mutableMapOf<File, LocalChannel>()
    private var myLocalItems = listOf<LocalFeedItem>()
    private var myDetectedItems = listOf<LocalFeedItem>()
    /**
     * Placeholder channels of installs in progress, each mapped to the build being installed;
     * allocNewChannel adds entries and they are removed once that install's progress finishes.
     */
    private val myInstallingItems = mutableMapOf<LocalChannel, RemoteFeedItem>()

    // Starts with its only permit taken; released once the first detection has run
    private val myFirstDetectionLock = Semaphore(1, 1)
    /**
     * Fired after each change to the installed, detected or installing sets; listeners subscribe
     * through onLocalFeedUpdated.
     */
    private val emitOnLocalFeedUpdated = Signal<Unit>()
    val onLocalFeedUpdated: Slot<Unit>
        get() = emitOnLocalFeedUpdated.slot

    /**
     * Creates the install directory if needed, runs the installer action into it, then re-reads
     * the item from disk through localFeed.refreshItem so the returned item reflects what was
     * written. The second value of the pair is the installer's patch details and may be null.
     */
    suspend fun install(
        installItem: InstallItem,
        channel: LocalChannel,
        progress: ActionProgress,
        activationHandlers: List<ApplicationHandler>,
    ): Pair<LocalFeedItem, PatchOutcome?> {
        val remoteItem = installItem.remoteItem

        val installDir = localFeed.getInstallDir(channel.channelId, remoteItem)
        if (!installDir.exists()) {
            Logger.info(strings[30] + installDir)
            installDir.mkdirs()
        }

        val feedItemFile = LocalFeedItem.getFeedItemFile(installDir)

        val action = ApplicationInstallerAction(
            remoteItem, installItem.patches, installDir, feedItemFile, progress,
            downloadManager, accountManager,
            activationHandlers
        )
        val result2 = action.start()
        // A FAILED outcome is passed to errorResult before any attempt to read the feed item.
        if (result2.details == InstallOutcome.FAILED) {
            errorResult(result2.errorString)
        }

        val item = try {
            localFeed.refreshItem(channel, installDir, remoteItem)
        } catch (e: Throwable) {
            // Any failure reading the freshly installed item goes to errorResult with the
            // exception message and the exception itself.
            errorResult(strings[6] + e.message, e)
        }

        return item to result2.patchDetails
    }

    suspend fun uninstall(item: LocalFeedItem, progress: ActionProgress) {
        Logger.info(strings[13] + item)
        ApplicationUninstallAction(item, progress).start()
    }

    suspend fun removeBuild(item: LocalFeedItem, progress: ActionProgress, beforeRemove: suspend () -> Unit = {}) {
        Logger.info(strings[29] + item)
        ApplicationRemoveBuildAction(item, beforeRemove, progress).start()
    }

    suspend fun cleanUp(
        items: List<LocalFeedItem>,
        progress: ActionProgress,
        latestDirs: List<File>,
        beforeRemove: suspend (LocalFeedItem) -> Unit
    ) {
        ApplicationCleanUpAction(items, latestDirs, beforeRemove, progress).start()
    }

    fun run(item: LocalFeedItem): ApplicationRunAction {
        return ApplicationRunAction(item, appSettings)
    }

    /**
     * Merges installed and detected items into one list of remote items ordered by version;
     * installing placeholders are not part of it.
     */
    fun getLocalFeed(): List<RemoteFeedItem> {
        return (getLocalInstalledFeed() + getLocalDetectedFeed()).map { it.feedItem }
            .sortedWith(RemoteFeedItem.compareByVersion)
    }

    override fun getLocalDetectedFeed(): List<LocalFeedItem> = myDetectedItems

    override fun getLocalInstalledFeed(): List<LocalFeedItem> = myLocalItems

    override fun getLocalInstallingItems(): List<LocalFeedItem> {
        // A placeholder is hidden once an installed item shares its channel directory, so a build
        // is not listed twice. Each remaining one becomes an item whose two path arguments are
        // both the channel directory joined with the build.
        return myInstallingItems.filterNot { myLocalItems.any { item -> it.key.channelDirectory == item.channel.channelDirectory } }
            .map { file ->
                val file1 = (file.key.channelDirectory / file.value.build).absolutePath
                LocalFeedItem.localApplication(
                    file.value.toJson(),
                    file1,
                    file1,
                    file.key
                )
            }.toList()
    }

    override fun getChannel(dir: File, applicationId: String, channelId: String, detected: Boolean): LocalChannel {
        // With computeIfAbsent the detected flag and ids from the first call for a directory win;
        // later calls with other values get the cached channel unchanged.
        return myLocalChannels.computeIfAbsent(dir) { LocalChannel(detected, dir, applicationId, channelId, false) }
    }

    suspend fun updateLocalFeed() {
        Logger.debug(strings[32])
        // A failed scan clears the list and still counts as a change, so listeners learn the
        // installed list is now empty.
        val localChanges = try {
            val newLocalItems = localFeed.fetchLocalItems(this).sortedWith(LocalFeedItem.compareByVersion)
            if (!myLocalItems.deepEquals(newLocalItems)) {
                myLocalItems = newLocalItems
                true
            } else {
                false
            }
        } catch (e: Throwable) {
            myLocalItems = emptyList()
            Logger.error(e, strings[28])
            true
        }
        if (localChanges) {
            Logger.info(strings[4])
            emitOnLocalFeedUpdated()
        } else {
            Logger.debug(strings[11])
        }

        // The permit is released only while none is available, so the first pass opens the gate
        // after the installed list is set and before the detection scan; a concurrent release is
        // tolerated by catching IllegalStateException.
        if (myFirstDetectionLock.availablePermits == 0) {
            try {
                myFirstDetectionLock.release()
            } catch (ignore: IllegalStateException) {
                // Something else has released the lock
            }
        }
        val detectionChanges = try {
            // A detected item is dropped when its directory already holds a feed item file. On
            // macOS it is also dropped when a fixed-name file exists beside the application's
            // directory, so an app managed here is not listed again as detected.
            val newDetectedItems = detectedFeed.detectedItems(this).filterNot { foundItem ->
                foundItem.getFeedItemFile().exists() || (OS.isMac && (foundItem.applicationDir.parentFile / strings[9]).exists())
            }.sortedWith(LocalFeedItem.compareByVersion)
            if (!myDetectedItems.deepEquals(newDetectedItems)) {
                myDetectedItems = newDetectedItems
                true
            } else {
                false
            }
        } catch (e: Throwable) {
            myDetectedItems = emptyList()
            Logger.error(e, strings[27])
            true
        }
        if (detectionChanges) {
            Logger.info(strings[24])
            emitOnLocalFeedUpdated()
        } else {
            Logger.debug(strings[31])
        }
    }

    /**
     * Finds unused channel id and return a sentinel value for the installing item
     */
    suspend fun allocNewChannel(item: InstallItem, progress: ActionProgress): LocalChannel {
        val product = item.remoteItem.applicationType
        val occupiedChannelIds =
            getLocalInstalledFeed().filter { it.feedItem.applicationType == product }.map { it.channelId }
                .toSet()

        // Tries suffixes 0 through 64, 65 candidates, skipping ids installed or being installed
        // for the same application type. Example: with suffixes 0 and 1 installed and 2
        // installing, suffix 3 is chosen.
        var counter = 0
        while (true) {
            val channelToTest = strings[8] + counter
            if (!occupiedChannelIds.contains(channelToTest)) { // already installed
                if (!myInstallingItems.keys.any { it.applicationType == item.remoteItem.applicationType && it.channelId == channelToTest }) { // already installing
                    val channelDir = localFeed.getChannelDir(product, channelToTest)
                    channelDir.mkdirs()

                    val placeholder = LocalChannel(false, channelDir, product, channelToTest, true)
                    myInstallingItems[placeholder] = item.remoteItem

                    // Runs in the background and removes the placeholder once progress finishes,
                    // whatever the outcome, then notifies listeners again.
                    GlobalScope.launch {
                        progress.awaitFinish()
                        myInstallingItems.remove(placeholder)
                        emitOnLocalFeedUpdated()
                    }
                    emitOnLocalFeedUpdated()

                    // Leftover content in the reused channel directory is deleted before
                    // returning, so the install starts from an empty directory.
                    cleanupOldChannel(placeholder)
                    return placeholder
                }
            }
            if (++counter > 64) {
                break
            }
        }

        // Reached only when all 65 candidates are taken; logs the item and occupied ids, then
        // throws.
        val itemRep = item.toDebugString()
        Logger.error(strings[34] + itemRep + strings[10] + occupiedChannelIds)
        throw Exception(strings[33])
    }

    suspend fun awaitInitialDetection() {
        // Takes and at once returns the permit, so it suspends until updateLocalFeed first
        // releases it and returns immediately after that.
        myFirstDetectionLock.withPermit {}
    }

    /**
     * Matches on directory rather than object identity, so a channel from getChannel for the same
     * path also counts.
     */
    override fun isInstalling(channel: LocalChannel): Boolean {
        return myInstallingItems.keys.any {
            it.channelDirectory == channel.channelDirectory
        }
    }

    companion object {
        private val strings: Array<String> = decodeStrings()

        fun cleanupOldChannel(channel: LocalChannel) {
            val channelDir = channel.channelDirectory
            if (channelDir.exists() && channelDir.isDirectory) {
                // Only non-empty directories are removed; an empty one is kept, and a null from
                // list() counts as empty.
                if ((channelDir.list()?.isNotEmpty() == true)) {
                    removeDirectoryRecursive(channelDir)
                }
            }
        }

        private fun decodeStrings(): Array<String> {
            // Fills 35 slots from two chunks; the second chunk writes from the index where the
            // first stopped.
            val decoded = arrayOfNulls<String>(35)
            val count = decodeChunk("", 15, 49, decoded, 0)
            decodeChunk("", 31, 45, decoded, count)
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        // The packed text is a run of segments, each after the first prefixed by a length char
        private fun decodeChunk(packed: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
            // The first segment length is given; each later length is the code of the char just
            // before that segment. Example: after a 15-char first segment, the char at position 15
            // gives the next length and the segment starts at 16.
            var index = start
            var length = firstLength
            var pos = 0
            while (true) {
                out[index++] = decodeString(key, stringToChars(packed.substring(pos, pos + length)))
                pos += length
                if (pos >= packed.length) {
                    return index
                }
                length = packed[pos].code
                pos++
            }
        }

        private fun stringToChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // A single-char segment is xored once more with 0x23 before the general pass.
                chars[0] = (chars[0].code xor 0x23).toChar()
            }
            return chars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // Each char is xored with the key xored with one of seven masks chosen by position
                // mod 7, so position 7 reuses the mask of position 0; the result is interned.
                val mask = when (i % 7) {
                    0 -> 79
                    1 -> 11
                    2 -> 120
                    3 -> 112
                    4 -> 85
                    5 -> 100
                    else -> 35
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
