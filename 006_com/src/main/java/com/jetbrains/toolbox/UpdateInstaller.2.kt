/*
 * Removes an application's older version for a given type and channel, reports each outcome, and
 * holds the update state and collaborators used for that. removeOldVersions finds the local item,
 * checks the count of installed items against the configured versionsToKeep, deletes the detected
 * item's install path, then runs processItem under a progress handle. Only after both steps
 * succeed does it update cacheManager and the state and mark the feed item skipped. Every path
 * ends with a dialog message, and most also send an analytics report.
 */
package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import java.util.Timer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.sync.Mutex
import org.tinylog.kotlin.Logger

class UpdateInstaller(
        private val channelManager: ChannelManager,
        private val downloader: Downloader,
        private val notifier: Installer,
        private val installer: CacheStore,
        private val launcher: AppLauncher,
        private val licenseStore: LicenseStore,
        private val catalog: UserSession,
        private val dialogService: Notifier,
        private val patchApplier: PatchApplier,
        private val actionRunner: FeedbackSender,
        private val settings: SettingsManager,
        private val cacheManager: Telemetry,
        private val analytics: Dispatcher
) : UpdateTask, CoroutineScope {
companion object {
    /**
     * Log and message texts are read from this array by index, so it must be assigned before
     * removeOldVersions runs, or access throws.
     */
    private lateinit var strings: Array<String>
}
    private val timer = Timer()

    private val checkRequests: DefaultPromise<Unit> = CertificateFlowHolder<Unit>()

    private var lastRun: Instant? = null

    private val eventFlow: DefaultPromise<UpdateEvent> = CertificateFlowHolder<UpdateEvent>()

    private val stateFlow: DefaultPromise<UpdateState> = CertificateFlowHolder<UpdateState>()

    private val checkIntervalMillis: Long = 0

    private var failureCount: Int = 0

    private var lastCheck: Instant? = null

    private var elapsedMs: Long = 0

    private var mutex: Mutex? = null

    // Deletes the detected item's files once the installed items reach the configured count,
    // then reports the result.
    suspend fun removeOldVersions(applicationType: String, channelId: String) {
        // A null result means no matching item; the user is told and nothing is deleted or
        // reported.
        val localItem = catalog.registry().find(applicationType, channelId)
        if (localItem == null) {
            dialogService.showMessage(strings[113])
            return
        }
        val current = localItem.detectedItem()
        val items = localItem.installedItems()
        Logger.info(strings[93] + localItem.detectedItem().label())
        // current and target are both the detected item: current supplies the title s, target the
        // path and version.
        val target = localItem.detectedItem()
        val other = localItem.previousItem()
        // With versionsToKeep 3, three installed items and a previous item, work proceeds; with
        // two items, or no previous item, only the message at the end is shown.
        if (items.size >= settings.values().versionsToKeep() && other != null) {
            val s = current.feedItem().title()
            try {
                // A failed delete returns before any progress is created, reporting the failure
                // status to analytics.
                AppUninstaller.Companion.delete(File(target.installPath()), true)
            } catch (e3: Throwable) {
                Logger.b(strings[185] + target + ' ' + e3.message + strings[0])
                dialogService.showMessage(i18n.tr(strings[100], s, e3.message))
                analytics.report(localItem.key(), target.version(), other.version(), strings[87])
                return
            }
            val text = i18n.tr(strings[157])
            // A null progress skips processing and falls through to the failure report below.
            val p = patchApplier.createProgress(current, text, Priority.INDETERMINATE)
            if (p != null) {
                try {
                    try {
                        // The return on failure still runs the finally block, so refresh and
                        // finish happen either way.
                        processItem(target, p)
                        Logger.a(strings[39] + target + strings[92])
                    } catch (e2: Throwable) {
                        Logger.b(strings[39] + target + strings[79] + e2.message)
                        dialogService.showMessage(i18n.tr(strings[9], e2.message))
                        analytics.report(localItem.key(), target.version(), other.version(), strings[87])
                        return
                    }
                    // Runs only after both delete and processItem succeed; other is replaced by
                    // target in the state.
                    cacheManager.update(target, other)
                    updateState { it.replaceItem(other, target) }
                    markItemSkipped(localItem, target.feedItem())
                    analytics.report(localItem.key(), target.version(), other.version(), strings[19])
                } finally {
                    installer.refresh()
                    p.finish()
                }
                return
            }
            Logger.c(strings[103] + s + strings[8] + items.first())
            dialogService.showMessage(i18n.tr(strings[120], s))
            analytics.report(localItem.key(), target.version(), other.version(), strings[87])
            return
        }
        Logger.c(strings[170])
        dialogService.showMessage(strings[69])
    }
}
