/*
 * Installs or updates one local item and prunes old install directories, both through the injected
 * installer. installOrUpdate reports an analytics event, calls installer.install, and on failure
 * reports a failure event, logs it and may show an error dialog. On success it processes the new
 * location, applies a LocalItemUpdate, registers the item, runs runInstall, reports the result and
 * shows a localized info message. pruneInstalledDirs turns path strings into Files and passes them
 * to installer.cleanup with a PruneCallback bound to this instance.
 */
package com.jetbrains.toolbox

import c.a.Cl
import c.a.g.Ga
import com.jetbrains.toolbox.local.UpdateItem
import java.io.File
import java.time.Instant
import java.util.Timer
import org.tinylog.kotlin.Logger

class UpdateInstaller(private val credentials: Clock,
                      private val analytics: Dispatcher,
                      private val storage: ChannelManager,
                      private val downloader: Downloader,
                      private val installer: CacheStore,
                      private val cacheManager: Telemetry,
                      private val dialogService: Notifier
                      ) : UpdateTask, Cl {
    private lateinit var lastRun: Instant
    private var elapsedMs: Long
    private val eventFlow: CertificateFlowHolder<UpdateRequest>
    private val notifier: Installer
    private val checkRequests: CertificateFlowHolder<Unit>
    private lateinit var mutex: Ga
    private val notifier2: AppLauncher
    private val eventFlow2: CertificateFlowHolder<UpdateEvent>
    private lateinit var lastCheck: Instant
    private val checkIntervalMillis: Long
    private val listeners: List<UpdateListener>
    private var failureCount: Int
    private val actionRunner: FeedbackSender
    private val timer: Timer

    internal suspend fun pruneInstalledDirs(installedItems: List<InstalledItem>, latestDirs: List<String>, progress: ProgressReporter) {
        val dirFiles = latestDirs.map { File(it) }
        installer.cleanup(installedItems, progress, dirFiles, PruneCallback(this))
    }

    internal suspend fun installOrUpdate(
        local: UpdateItem,
        installItem: ItemVersion,
        lifetime: ProgressReporter,
        isAutoUpdate: Boolean,
        isUpdateAll: Boolean = false
    ) {
        // The try is an expression whose value is the pair returned by install; every catch path
        // returns, so destructuring only happens on success.
        val (installed, result) = try {
            analytics.reportEvent(strings[153], lifetime.sessionId(), local.product().code(), local.version().versionName(), installItem.version().versionName(), isUpdateAll = isUpdateAll, isAutoUpdate = isAutoUpdate)
            installer.install(installItem, local.location(), lifetime, listeners)
        } catch (error: Throwable) {
            // Cancellation is checked first, so a cancelled run reports its own outcome and skips
            // the error log and dialog.
            if (lifetime.isCancelled()) {
                analytics.reportEvent(strings[62], lifetime.sessionId(), local.product().code(), local.version().versionName(), installItem.version().versionName(), strings[25], isUpdateAll, isAutoUpdate)
                return
            }
            analytics.reportEvent(strings[62], lifetime.sessionId(), local.product().code(), local.version().versionName(), installItem.version().versionName(), strings[87], isUpdateAll, isAutoUpdate)
            Logger.c(strings[162] + error.message)

            // Automatic updates fail without a dialog; only user-started installs show the error,
            // using toString when the message is null.
            if (isAutoUpdate) {
                return
            }
            dialogService.showError(error.message ?: error.toString())
            return
        }

        Logger.a(strings[39] + installItem + strings[177])
        // These steps run outside the try, so if any throws, the success event and info message
        // below are never sent.
        actionRunner.process(installed.location(), PatchCallback(installItem))
        perform(LocalItemUpdate(installed, local))
        notifier.register(installed)
        runInstall(installed, lifetime)
        analytics.reportEvent(strings[62], lifetime.sessionId(), local.product().code(), local.version().versionName(), installItem.version().versionName(), strings[19], isUpdateAll, isAutoUpdate, result.toString())
        val message: String = i18n.tr(strings[63], installItem.version().presentableName())
        dialogService.showInfo(message)
    }

    private companion object {
        // String table indexed by the members of this class
        private val strings: Array<String>
    }
}
