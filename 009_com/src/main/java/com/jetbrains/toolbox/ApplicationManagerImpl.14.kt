/*
 * Implements the application manager and protocol handler: skipping an offered update, accepting
 * or declining license agreements, and reporting tool update, reinstall and install events to
 * statistics. Skipping rebuilds the channel's filter from the local entry's settings, writes it
 * back through the channel settings manager and then logs a skip counter. Both license actions
 * close a pending license modal in the shared UI state, but only acceptance persists anything. The
 * private log helpers fill one statistics counter each and report the product "TWAE" as "AWSAI".
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.datamodel.ApplicationManagerModelLocalEntry
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.feed.RemoteFeedItem
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import kotlin.math.min
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl(
    private val channelStorage: ChannelStorage,
    private val notificationManager: NotificationManagerImpl,
    private val pluginManager: ToolboxPluginManager,
    configurationStorage: ConfigurationStorage,
    private val settings: ChannelSettingsManager,
    private val settingsManager: SettingsManagerImpl,
    private val storageManager: StorageManagerImpl,
    httpClient: HttpClient,
    private val statisticsManager: StatisticsManagerImpl,
    private val uiGlobalState: UIGlobalState,
    commandLineManager: CommandLineManager
) : ApplicationManager, ProtocolHandler {

    /**
     * Marks the given remote build as skipped in the channel settings of the local entry
     * and records the skip in the statistics.
     */
    private suspend fun skipUpdate(
        local: ApplicationManagerModelLocalEntry,
        skipItem: RemoteFeedItem
    ) {
        // Any throwable from parsing the filter, writing the settings or logging is caught and
        // only logged, so the caller never sees a failure and the skip may be silently lost.
        try {
            val item = local.localItem
            Logger.info("Action: Skip update to $skipItem")
            val channelSettings = local.settings
            // The filter is rebuilt from the entry's current settings, so builds skipped earlier
            // stay in it alongside the new one.
            val filter = LocalApplicationsFilter.fromSettingsJSON(channelSettings)
            filter.skipUpdate(skipItem.build)
            // Settings are written per channel, so the filter applies to every entry sharing
            // item.channel.
            settings.updateSettings(item.channel) {
                it.filter = filter.toFilterInSettings()
            }
            statisticsManager.logger.apply {
                logVararg(Fus.Counters.ToolAction.skipUpdate) {
                    id = item.feedItem.applicationFamilyId
                    product = item.applicationType
                    feed = item.channel
                    automaticUpdatesEnabled = local.settings.installAutomatically
                    fromBuild = item.feedItem.build
                    // A skip event always reports no patch, a successful result and no update-all
                    // request.
                    patchAvailable = false
                    result = "successful"
                    updateAllRequest = false
                    toBuild = skipItem.build
                }
            }
        } catch (t: Throwable) {
            Logger.error(t, "Failed to write channel settings")
        }
    }

    /**
     * Set that the user has accepted the given license agreement.
     * The license agreements accepted by the user are stored in the storage.
     */
    override suspend fun acceptLicenseAgreement(licenseAgreement: LicenseAgreement) {
        // The acceptance is keyed by the agreement's full HTML text.
        storageManager.setLicenseAgreementAccepted(licenseAgreement.fullHtml)
        // Only a LicenseAgreement modal is replaced by Normal; any other modal state is returned
        // unchanged, so this never closes an unrelated dialog.
        uiGlobalState.state.update {
            when (it) {
                is UIModalState.LicenseAgreement -> UIModalState.Normal
                else -> it
            }
        }
    }

    /**
     * Set that the user has declined the given license agreement.
     */
    override fun declineLicenseAgreement(licenseAgreement: LicenseAgreement) {
        // At most the first 20 characters are logged; min keeps substring in range for shorter
        // text, so an 8-character agreement is logged whole, followed by "...".
        Logger.info(
            "Declined license agreement ${licenseAgreement.fullHtml.substring(
                0, min(20, licenseAgreement.fullHtml.length)
            )}..."
        )
        // Declining stores nothing, so the same agreement can be shown again later.
        uiGlobalState.state.update {
            when (it) {
                is UIModalState.LicenseAgreement -> UIModalState.Normal
                else -> it
            }
        }
    }

    /**
     * Logs one stage of an update; result defaults to null for stages that have no outcome yet.
     */
    private fun logUpdateTool(
        stage: String,
        id: Int,
        tool: String,
        fromBuild: String,
        toBuild: String,
        result: String? = null,
        isUpdateAll: Boolean = false,
        isAutoUpdate: Boolean = false,
        patch: String? = null,
    ) {
        statisticsManager.logger.apply {
            logVararg(Fus.Counters.ToolAction.update) {
                this.stage = stage
                this.id = id
                product = if (tool == "TWAE") "AWSAI" else tool
                automaticUpdatesEnabled = isAutoUpdate
                this.fromBuild = fromBuild
                // patchAvailable is derived from patch, so passing a patch name always marks a
                // patch as available.
                patchAvailable = patch != null
                updateAllRequest = isUpdateAll
                this.toBuild = toBuild
                this.result = result
                this.patch = patch
            }
        }
    }

    /**
     * Reinstall events carry no auto-update or patch fields, unlike logUpdateTool.
     */
    private fun logUpdateLocalTool(
        stage: String,
        id: Int,
        tool: String,
        oldBuild: String,
        newBuild: String,
        isUpdateAll: Boolean,
        result: String? = null
    ) {
        statisticsManager.logger.apply {
            logVararg(Fus.Counters.ToolAction.reinstall) {
                this.stage = stage
                this.id = id
                product = if (tool == "TWAE") "AWSAI" else tool
                this.fromBuild = oldBuild
                updateAllRequest = isUpdateAll
                this.toBuild = newBuild
                this.result = result
            }
        }
    }

    /**
     * Install events report only the target build and whether an external link triggered them.
     */
    private fun logInstallTool(
        stage: String,
        id: Int,
        tool: String,
        build: String,
        externalTrigger: Boolean,
        result: String? = null
    ) {
        statisticsManager.logger.apply {
            logVararg(Fus.Counters.ToolAction.install) {
                this.stage = stage
                this.id = id
                product = if (tool == "TWAE") "AWSAI" else tool
                toBuild = build
                triggeredViaExternalLink = externalTrigger
                this.result = result
            }
        }
    }
}
