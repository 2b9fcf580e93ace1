/*
 * Runs update tasks for installed items: it refreshes one channel item, wraps check, install and
 * update-all jobs in indeterminate progress, and runs a cycle that prunes installed directories
 * item by item. In the cycle, a busy handle is started and awaited first. Then each eligible item
 * gets its own row handle and a prune. The installer store is flushed after every item and again
 * when the cycle ends.
 */
package com.jetbrains.toolbox

import c.a.Lifecycle
import c.a.g.SettingsStore
import org.tinylog.kotlin.Logger

class UpdateInstaller(
    private val cleaner: ConfigLoader,
    private val dialogService: Notifier,
    private val config: Analytics,
    private val catalog: UserSession,
    private val installer: CacheStore,
    private val downloader: Downloader,
    private val storage: ChannelManager,
    private val settings: SettingsManager,
    private val notifier: Installer,
    private val notifier2: AppLauncher,
    private val notifier3: LicenseStore,
    private val mutex: SettingsStore
) : InstallerService, Lifecycle {



    // Refreshes the item to the version it selects, or reports that the item was not found.
    override suspend fun refreshChannelItem(applicationType: String, channelId: String) {
        val localItem = catalog.getItemModel().findItem(applicationType, channelId)
        if (localItem == null) {
            dialogService.showMessage(strings[188])
            return
        }

        // A null selection ends the call silently, without a message or a refresh.
        val latestRemote = localItem.selectVersion()
        if (latestRemote != null) {
            refreshItem(localItem, latestRemote.getName())
        }
    }

    override suspend fun checkUpdates(applicationType: String, channelId: String) {
        // The job object, bound to this instance and the given type and channel, does the actual
        // work; this method only supplies the label and indeterminate priority.
        cleaner.runWithProgress(
            i18n.tr(strings[137]),
            Priority.INDETERMINATE,
            block = InstallItemJob(this, applicationType, channelId)
        )
    }

    override suspend fun installUpdates(applicationType: String, channelId: String) {
        cleaner.runWithProgress(
            i18n.tr(strings[31]),
            Priority.INDETERMINATE,
            block = InstallUpdatesJob(this, applicationType, channelId)
        )
    }
    override suspend fun updateAll() {
        Logger.info(strings[105])
        cleaner.runWithProgress(
            i18n.tr(strings[190]),
            Priority.INDETERMINATE,
            block = UpdateAllJob(this)
        )
    }

    // Runs one cycle over all items inside a busy scope; a scheduled run stays hidden and shows no messages.
    suspend fun runUpdateCycle(scheduled: Boolean) {
        Logger.info(strings[128])

        val updateItems = catalog.getItemModel()

        val progressText = ProgressText(i18n.tr(strings[121]), i18n.tr(strings[3]))
        // Scheduled runs use HIDDEN and manual runs use INFERIOR; the same choice is made again
        // for each item's row handle.
        val busyPriority = if (scheduled) Priority.HIDDEN else Priority.INFERIOR
        val busyHandle = cleaner.startProgress(progressText, busyPriority)
        // A null result means no busy scope was obtained, so the cycle ends before touching any
        // item.
        val busy = config.awaitProgress(busyHandle)

        if (busy == null) {
            Logger.c(strings[145])
            if (!scheduled) {
                dialogService.showMessage(strings[130])
            }
            return
        }

        // This try makes the final flush and busyHandle.finish run even when the cancellation
        // check returns from inside the loop.
        try {
            for (itemModel in updateItems.getItems()) {
                // Stop once the busy scope has been cancelled.
                if (busy.isCancelled()) {
                    return
                }

                if (itemModel.isIgnored()) {
                    continue
                }

                // Manual runs require 1, so an item with 2 candidates is processed (2 > 1) and one
                // with a single candidate is skipped; scheduled runs take the count from the
                // settings snapshot.
                val requiredCount = if (scheduled) settings.snapshot().getFirstState() else 1
                val candidates = itemModel.getCandidates()
                if (candidates.size <= requiredCount) {
                    continue
                }

                // The detected install path is always passed to pruneInstalledDirs; the
                // alternate's path is added only when the required count is exactly 2 and an
                // alternate exists.
                val itemsToDelete = mutableListOf(itemModel.getDetected().getInstallPath())
                if (requiredCount == 2) {
                    itemModel.getAlternate()?.let { itemsToDelete.add(it.getInstallPath()) }
                }

                val rowBusyHandle = config.reportItem(
                    itemModel.getDetected(),
                    i18n.tr(strings[73]),
                    if (scheduled) Priority.HIDDEN else Priority.INFERIOR
                )

                // Without a row handle, the item is logged and skipped, and nothing is pruned for
                // it.
                if (rowBusyHandle == null) {
                    Logger.info(strings[167] + itemModel.getDetected() + strings[68])
                    continue
                }

                busy.getScope().launch(ApplicationStartupTask(rowBusyHandle))

                try {
                    pruneInstalledDirs(candidates, itemsToDelete, busy)
                } catch (e: Throwable) {
                    if (!scheduled) {
                        dialogService.showMessage(e.message ?: e.toString())
                    }
                } finally {
                    // Each item's row handle is finished, and the store is flushed, whether
                    // pruning succeeded or threw.
                    installer.flush()
                    rowBusyHandle.finish()
                }
            }
        } finally {
            installer.flush()
            busyHandle.finish()
        }
    }
}
