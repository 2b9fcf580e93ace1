/*
 * Installs release builds and runs the install or uninstall steps of local items, and reports each
 * stage to usage statistics. installBuild installs an item, applies settings derived from its
 * manifest and turns failures into a log entry, a statistics event and, unless cancelled, an error
 * dialog. processLocal uninstalls the installed copy, runs the item, records it in settings, then
 * notifies listeners and registers it with the cache manager. runInstall and runUninstall both
 * feed the steps from the item's manifest to runSteps, with an environment taken from the channel
 * settings.
 */
package com.jetbrains.toolbox

import c.a.Cl
import com.jetbrains.toolbox.model.ChannelSettings
import com.jetbrains.toolbox.model.UpdateItem
import org.tinylog.kotlin.Logger

class UpdateInstaller(
    private val actionRunner: ActionRunnerService,
    private val cacheManager: CacheManagerService,
    private val settings: SettingsManager,
    private val dialogService: DialogService,
    private val analytics: UsageStatistics,
    private val installer: Installer
) :
    InstallerService,
    Cl {

    /**
     * Every exit path, including the early return on cancellation, ends in installer.finish()
     * through the finally block.
     */
    private suspend fun installBuild(
        installItem: ItemVersion,
        progress: ProgressReporter,
        oldBuild: String,
        isUpdateAll: Boolean = false
    ) {

        try {
            analytics.logUpdateEvent(
                strings[139],
                progress.sessionId(),
                installItem.release().productCode(),
                oldBuild,
                installItem.release().buildNumber(),
                isUpdateAll
            )

            val installedItem = this.installItem(installItem, progress)
            // The settings update is derived from the manifest of the item just installed, not
            // from the requested release.
            val settingsUpdate = InstallSettingsUpdate.from(installedItem.manifest())
            try {
                // The inner catch keeps a failed settings update from reaching the outer handler,
                // so the installed build stays in place and no error dialog is shown.
                actionRunner.updateSettings(installedItem.id()) { current -> settingsUpdate.applyTo(current) }

                analytics.logUpdateEvent(
                    strings[196],
                    progress.sessionId(),
                    installItem.release().productCode(),
                    oldBuild,
                    installItem.release().buildNumber(),
                    isUpdateAll,
                    strings[19]
                )
            } catch (e: Throwable) {
                Logger.error(e, strings[151])
            }
        } catch (ex: Throwable) {
            Logger.error(ex, strings[12])

            // A cancelled install is recorded but not shown to the user.
            if(progress.isCancelled()) {
                analytics.logUpdateEvent(
                    strings[62],
                    progress.sessionId(),
                    installItem.release().productCode(),
                    oldBuild,
                    installItem.release().buildNumber(),
                    isUpdateAll,
                    strings[125]
                )

                // Returning here still runs the finally block, so installer.finish() is called for
                // cancelled installs too.
                return
            }

            analytics.logUpdateEvent(
                strings[62],
                progress.sessionId(),
                installItem.release().productCode(),
                oldBuild,
                installItem.release().buildNumber(),
                isUpdateAll,
                strings[87]
            )

            // Uses the exception message when present and falls back to its string form, so the
            // dialog never shows null.
            dialogService.showError(ex.message ?: ex.toString())
        } finally {
            installer.finish()
        }
    }

    private suspend fun processLocal(
        local: UpdateItem,
        progress: ProgressReporter,
        updateFromSupersededBuild: Boolean = false
    ) {
        val installed: InstalledItem = local.installedItem()

        // Sits outside the try, so an uninstall failure propagates out of processLocal before any
        // listener is notified.
        runUninstall(installed, progress)

        notifyListeners { it.notifyStatus(installed) }

        try {
            runItem(installed, progress)
        } catch (e: Throwable) {
            Logger.c(e, "${strings[40]}${local.release().displayName()} ${e.message}")
            // Local-state reports are skipped when updating from a superseded build, both on
            // failure and on success.
            if (!updateFromSupersededBuild) {
                analytics.localState(
                    local.installationId(),
                    local.release().buildNumber(),
                    strings[23],
                    local.reportData()
                )
            }

            // The dialog text prefers the exception message and otherwise falls back to a
            // translated message naming the release.
            val message = e.message ?: i18n.tr(strings[81], local.release().displayName())
            dialogService.showError(message)
            val reason = e.message ?: "${strings[77]}${local.release().displayName()}"
            Dialogs.fail(reason)
        }
        // The item is written into settings after the try block, whether or not runItem succeeded.
        settings.update { it.withItem(local) }

        if (!updateFromSupersededBuild) {
            analytics.localState(
                local.installationId(),
                local.release().buildNumber(),
                strings[13],
                local.reportData()
            )
        }

        notifyListeners { it.notifyDismiss(installed) }

        // Registration with the cache manager comes last, after listeners have been told to
        // dismiss the item.
        cacheManager.register(installed)
    }

    private suspend fun runInstall(item: InstalledItem, progress: ProgressReporter) {
        val settings: ChannelSettings? = actionRunner.getSettings(item.id())
        // If no channel settings exist for the item id, the environment is an empty map and the
        // install steps still run.
        val env: Map<String, String> = settings?.installEnvironment() ?: emptyMap()
        runSteps(ItemAction.Install, item.manifest().installSteps(), env, progress, item)
    }

    private suspend fun runUninstall(item: InstalledItem, progress: ProgressReporter) {
        val settings: ChannelSettings? = actionRunner.getSettings(item.id())
        // Same lookup as runInstall but with the uninstall environment and step list, so a missing
        // settings entry yields an empty map.
        val env: Map<String, String> = settings?.uninstallEnvironment() ?: emptyMap()
        runSteps(ItemAction.Uninstall, item.manifest().uninstallSteps(), env, progress, item)
    }

    companion object {
        // String table shared by all members of this class, assigned when the class is initialized.
        private lateinit var strings: Array<String>
    }
}
