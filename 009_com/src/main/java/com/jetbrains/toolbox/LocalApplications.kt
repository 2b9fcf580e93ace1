/*
 * Keeps the lists of installed and detected applications as state flows, runs install, uninstall,
 * build-removal, clean-up and run actions, and hands out channel directories for new installs.
 * updateLocalFeed rescans the local feed, opens the first-detection gate, then rescans detected
 * applications while leaving out any that already have a feed file. The init block mirrors both
 * lists into the shared cache on every change. allocNewChannel reserves a channel in
 * installingItems until the install's progress finishes, and awaitInitialDetection suspends until
 * the first updateLocalFeed call has passed its local scan.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.AccountManager
import com.jetbrains.toolbox.applicationHandler.ApplicationHandlers
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.io.div
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.network.DownloadManager

import java.io.File

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

import name.kropp.kotlinx.gettext.I18n

import org.tinylog.kotlin.Logger

class LocalApplications(
    private val localFeed: LocalApplicationsFeed,
    private val detectedFeed: DetectedApplicationsFeed,
    private val downloadManager: DownloadManager,
    private val appSettings: ChannelSettingsManager,
    private val accountManager: AccountManager,
    private val localItemsCache: MutableStateFlow<List<LocalFeedItem>>,
    private val i18n: I18n,
    override val coroutineContext: CoroutineContext
) : LocalChannelProvider, LocalFeedItemsProvider, CoroutineScope {
    /**
     * One LocalChannel per directory: the first getChannel call for a directory fixes its detected
     * flag, type and id, and later calls with other values get that same object back.
     */
    private val myLocalChannels = mutableMapOf<File, LocalChannel>()

    /**
     * Seeded from the cache and split by the detected flag, so the cache written in init reads
     * back into the same two lists.
     */
    private val myLocalItems: MutableStateFlow<List<LocalFeedItem>> = MutableStateFlow(
        localItemsCache.value.filterNot { it.detected })
    override val localItems: StateFlow<List<LocalFeedItem>> = myLocalItems.asStateFlow()

    private val myDetectedItems: MutableStateFlow<List<LocalFeedItem>> =
        MutableStateFlow(localItemsCache.value.filter { it.detected })
    val detectedItems: StateFlow<List<LocalFeedItem>> = myDetectedItems.asStateFlow()

    private val myInstallingItems: MutableStateFlow<Map<LocalChannel, RemoteFeedItem>> = MutableStateFlow(emptyMap())
    override val installingItems: StateFlow<Map<LocalChannel, RemoteFeedItem>> = myInstallingItems.asStateFlow()

    /**
     * We will acquire/release a semaphore here as this needs to respond only the first time something changes.
     * Afterwards, scan might happen while updates and such and this should not block.
     */
    private val myFirstDetectionLock = Semaphore(1, 1)

    /**
     * The semaphore is created with its only permit already taken, so this suspends until
     * updateLocalFeed releases it. Because withPermit hands the permit straight back, every caller
     * after that passes at once.
     */
    override suspend fun awaitInitialDetection() {
        myFirstDetectionLock.withPermit { }
    }

    override fun isInstalling(channel: LocalChannel): Boolean {
        // Matches on directory rather than channel identity, so a channel from getChannel and the
        // reserved one from allocNewChannel count as the same.
        return myInstallingItems.value.keys.any { it.channelDirectory == channel.channelDirectory }
    }

    init {
        launch {
            // Each emission rebuilds the cache from the current value of both flows, local items
            // first, so the cache always holds both lists.
            merge(myLocalItems, myDetectedItems).collectLatest {
                localItemsCache.value = myLocalItems.value + myDetectedItems.value
            }
        }
    }

    suspend fun install(
        installItem: InstallItem,
        channel: LocalChannel,
        progress: ActionProgress,
        activationHandlers: ApplicationHandlers
    ): Pair<LocalFeedItem, PatchOutcome?> {
        val appItem = installItem.let { it.remoteItem }
        val localFeed = localFeed
        // The install directory comes from the channel id and the remote item; it is created when
        // missing before the installer writes into it.
        val channelDir = localFeed.getInstallDir(channel.channelId, appItem)
        if (!channelDir.exists()) {
            Logger.info("Creating $channelDir")
            channelDir.mkdirs()
        }
        val feedItemFile = LocalFeedItem.getFeedItemFile(channelDir)

        val installOutcome = ApplicationInstallerAction(
            appItem,
            installItem.patches,
            channelDir,
            feedItemFile,
            progress,
            downloadManager,
            accountManager,
            i18n,
            activationHandlers
        ).start()

        val outcome = installOutcome.details
        // A FAILED outcome is passed to errorResult, with the cause attached when one was
        // recorded.
        if (outcome == InstallOutcome.FAILED) {
            installOutcome.errorCause?.let {
                errorResult(
                    installOutcome.errorString,
                    it
                )
            } ?: errorResult(installOutcome.errorString)
        }
        // Rescans the channel directory to build the installed item; any throwable is passed to
        // errorResult with its message.
        val installedItem = try {
            localFeed.refreshItem(channel, channelDir)
        } catch (t: Throwable) {
            errorResult("Failed to scan installed apps. ${t.message}", t)
        }
        return installedItem to installOutcome.patchDetails
    }

    suspend fun uninstall(item: LocalFeedItem, progress: ActionProgress) {
        Logger.info("Uninstalling $item")
        ApplicationUninstallAction(item, progress).start()
    }

    suspend fun removeBuild(
        item: LocalFeedItem,
        progress: ActionProgress,
        beforeRemove: suspend () -> Unit = {}
    ) {
        Logger.info("Removing build $item")

        ApplicationRemoveBuildAction(item, beforeRemove, progress).start()
    }

    suspend fun cleanUp(
        items: List<LocalFeedItem>,
        progress: ActionProgress,
        latestDirs: List<File>,
        beforeRemove: suspend (LocalFeedItem) -> Unit
    ) {
        ApplicationCleanUpAction(items, latestDirs, beforeRemove, progress, i18n).start()
    }

    fun run(item: LocalFeedItem): ApplicationRunAction {
        return ApplicationRunAction(item, appSettings)
    }

    override fun getChannel(dir: File, applicationId: ApplicationType, channelId: String, detected: Boolean): LocalChannel {
        // computeIfAbsent builds a channel only for an unseen directory, with installing set to
        // false.
        return myLocalChannels.computeIfAbsent(dir) { LocalChannel(detected, dir, applicationId, channelId, false) }
    }

    fun updateLocalFeed() {
        Logger.debug("Started fetching applications feeds: local")
        try {
            // If the scan throws, the previous list stays in place and only the error is logged.
            myLocalItems.value = localFeed.fetchLocalItems(this).sortedWith(LocalFeedItem.compareByVersion)
        } catch (t: Throwable) {
            Logger.error(t, "Failed to scan local applications. ")
        }

        // The permit is released only while none is available. A concurrent release between the
        // check and the call makes release throw IllegalStateException, which is ignored. The gate
        // opens after the local scan even when that scan failed, and before detection runs.
        if (myFirstDetectionLock.availablePermits == 0) {
            try {
                myFirstDetectionLock.release()
            } catch (_: IllegalStateException) {
                // this is fine.
            }
        }

        try {
            myDetectedItems.value = detectedFeed.detectedItems(this)
                .filterNot {
                    when {
                        // A detected item that already has its feed item file is managed locally,
                        // so it is dropped from the detected list.
                        it.getFeedItemFile().exists() -> true
                        OS.isMac() -> {
                            // one more check for macOS - maybe we probed inside the app bundle, so we will look above as well
                            (it.applicationDir.parentFile / ".feed").exists()
                        }

                        else -> false
                    }
                }
                .sortedWith(LocalFeedItem.compareByVersion)
        } catch (t: Throwable) {
            Logger.error(t, "Failed to detect non-local applications. ")
        }
    }

    fun allocNewChannel(item: InstallItem, progress: ActionProgress): LocalChannel {
        val appItem = item.remoteItem
        val channelDir = localItems.value.run {
            filter { it.feedItem.applicationType == appItem.applicationType }
        }
        val channels = channelDir.map { it.channelId }.toSet()
        // Tries ids ch-0 to ch-64, 65 in all. An id is taken when a local item of the same
        // application type uses it or when an in-progress install of that type reserved it. For
        // example, with ch-0 installed and ch-1 installing, ch-2 is chosen.
        for (i in 0..64) {
            val channelId = "ch-$i"
            if (!channels.contains(channelId)) {
                if (myInstallingItems.value.keys.none { it.applicationType == item.remoteItem.applicationType && it.channelId == channelId }) {
                    val nextChannelDir = localFeed.getChannelDir(appItem.applicationType.value, channelId)
                    // The directory is created, and cleanupOldChannel then wipes it if leftover
                    // files make it non-empty.
                    nextChannelDir.mkdirs()
                    val newChannel =
                        LocalChannel(
                            detected = false,
                            channelDirectory = nextChannelDir,
                            applicationType = appItem.applicationType,
                            channelId = channelId,
                            installing = true
                        )
                    // Reserving the channel here keeps a second allocation for the same type from
                    // picking this id before the install creates a local item.
                    myInstallingItems.update {
                        it + (newChannel to item.remoteItem)
                    }

                    // The reservation lasts until the install's progress finishes, in a coroutine
                    // of this scope.
                    launch {
                        progress.awaitFinish()
                        myInstallingItems.update { it - newChannel }
                    }
                    cleanupOldChannel(newChannel)
                    return newChannel
                }
            }
        }
        Logger.error("Failed to alloc channel for ${item.toDebugString()}. Channels $channels")
        // Reached only when all 65 ids are in use or reserved for this application type.
        throw Exception("Failed to allocate free channel")
    }

    fun cleanupOldChannel(channel: LocalChannel) {
        val channelDir = channel.channelDirectory
        // Deletes only an existing directory with entries; a null list() result skips the
        // deletion, and deleteRecursively removes the directory itself as well.
        if (channelDir.exists() && channelDir.isDirectory && channelDir.list()?.isNotEmpty() == true) {
            @Suppress("Nio")
            channelDir.deleteRecursively()
        }
    }
}
