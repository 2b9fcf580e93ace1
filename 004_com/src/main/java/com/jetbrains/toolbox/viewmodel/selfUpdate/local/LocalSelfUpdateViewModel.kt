/*
 * Turns the Toolbox App's own update channel into a single screen state and carries out the user's
 * update actions. The state flow is rebuilt from four inputs: the tool manager model, the
 * settings, the offered Toolbox qualities and the current restart blockers. `update(force)` reads
 * a snapshot of that state to decide whether to start an update or report blockers.
 * `changeUpdateTo` writes the chosen quality into the settings, and that change flows back into
 * the state as the new selected option.
 */
package com.jetbrains.toolbox.viewmodel.selfUpdate.local

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.coroutines.flow.DerivedStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.devToolboxQuality
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel.UpdateResult
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import com.jetbrains.toolbox.viewmodel.tools.normalizeQualityOptions
import java.net.URL
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.sample
import org.tinylog.kotlin.Logger

class LocalSelfUpdateViewModel(
    private val toolManager: ToolManager,
    private val settingsManager: SettingsManager,
    restartInhibitor: AppRestartInhibitor,
    private val availableTools: AvailableToolsFacade,
    private val notificationManager: NotificationManager,
    private val osIntegrationManager: OSIntegrationManager
) : SelfUpdateViewModel {

    /**
     * Recomputed whenever any of the four inputs emits, so callers always read a state consistent
     * with the latest model, settings, qualities and blockers.
     */
    override val state: StateFlow<SelfUpdateViewState> = combineStates(
            toolManager.model,
            settingsManager.settings,
            availableTools.tools.observeApplicationQualities(WellKnownApplications.toolbox),
            restartInhibitor.restartBlockedBy
        ) { tools, settings, toolboxQualities, restartBlockedBy ->

            val channelState = tools[WellKnownChannelId.toolbox]
            // A missing channel state gives a null update here and leaves `directoryIsNotWritable`
            // false.
            val availableUpdate = channelState?.changeOptions?.update
            val directoryIsNotWritable =
                channelState?.changeOptions?.status == ChangeOptions.Status.DirectoryIsNotWritable
            val selectedUpdateToOption = settings.update.filter.quality

            // When no qualities are known, the list is empty. An option counts as the develop
            // option only when its order equals `devToolboxQuality`'s order.
            val updateToOptions = toolboxQualities?.map {
                InstalledToolSettingsViewState.UpdateOption(
                    it.order,
                    text = it.name,
                    description = it.description,
                    isDevelopOption = it.order == devToolboxQuality.order,
                    avoidBetterQualities = it.avoidBetterQualities
                )
            } ?: emptyList()

            // Only `ActiveConnection` blockers are counted. `UpdatingTool` blockers are kept
            // separately as their owners, so the UI can name them.
            val activeConnectionsCount =
                restartBlockedBy.count { it is AppRestartInhibitor.BlockOwner.ActiveConnection }
            val nonIdleTools =
                restartBlockedBy.filterIsInstance<AppRestartInhibitor.BlockOwner.UpdatingTool>().map { it.owner }

            // A build that the channel already targets wins over the offered update. While a
            // download runs, the version shown is the one being installed, not a newer offer.
            val installingBuild = (channelState as? ChannelState.HasTargetBuild)?.build
            val update = installingBuild ?: availableUpdate?.build

            // Options are normalized before the null check, so the quality picker and blocker info
            // are filled in both branches.
            val (availableUpdateOptions, selectedOption) = normalizeQualityOptions(
                updateToOptions,
                selectedUpdateToOption
            )

            // With no build to install, every update flag is false and the version strings are
            // empty, but the quality options and blocker counts are still reported.
            if (update == null) {
                return@combineStates SelfUpdateViewState(
                    updateAvailable = false,
                    updateRunning = false,
                    downloadingProgressFlow = null,
                    updateDownloaded = false,
                    directoryIsNotWritable = directoryIsNotWritable,
                    latestVersion = "",
                    latestVersionTitle = "",
                    whatsNewDescription = null,
                    availableUpdateOptions = availableUpdateOptions,
                    selectedUpdateToOption = selectedOption,
                    activeConnectionsCount = activeConnectionsCount,
                    nonIdleTools = nonIdleTools,
                )
            }

            val version = update.version.name

            // Download progress is sampled at most once per second
            val downloadingProgressFlow: StateFlow<Float>? = when (channelState) {
                is ChannelState.Downloading -> DerivedStateFlow(
                    { channelState.progress.value.value.toFloat() },
                    channelState.progress.value.sample(1000L)
                )
                is ChannelState.Verifying, is ChannelState.Unpacking -> MutableStateFlow(1f)
                else -> null
            }

            // `update` is non-null only when `channelState` is non-null, so this lists the settled
            // states. For example, Downloading gives running true, while SelfUpdatePending gives
            // running false and, on the next line, downloaded true.
            val updateRunning =
                channelState !is ChannelState.Idle && channelState !is ChannelState.Refreshing && channelState !is ChannelState.SelfUpdatePending && channelState !is ChannelState.RefreshingPendingSelfUpdate
            val updateDownloaded =
                (channelState is ChannelState.SelfUpdatePending || channelState is ChannelState.RefreshingPendingSelfUpdate)

            // The title embeds the version name, so version "2.1" becomes "Toolbox App 2.1".
            SelfUpdateViewState(
                updateRunning = updateRunning,
                updateAvailable = true,
                downloadingProgressFlow = downloadingProgressFlow,
                updateDownloaded = updateDownloaded,
                directoryIsNotWritable = directoryIsNotWritable,
                latestVersion = version,
                latestVersionTitle = "Toolbox App $version",
                whatsNewDescription = update.build.whatsNew,
                availableUpdateOptions = availableUpdateOptions,
                selectedUpdateToOption = selectedOption,
                activeConnectionsCount = activeConnectionsCount,
                nonIdleTools = nonIdleTools
            )
        }

    /**
     * Looks up the builds matching the running build number. It yields null when there is no match
     * or more than one.
     */
    override suspend fun getWhatsNewInCurrentBuild(): WhatsNew? =
        availableTools.builds.loadToolBuilds(WellKnownApplications.toolbox, buildNumber = Build.buildNumber)
            .singleOrNull()?.build?.whatsNew

    /**
     * Checks run in order on one snapshot. An undownloaded update starts regardless of blockers. A
     * downloaded one starts only if forced or if it has no connections and no busy tools. For
     * example, a downloaded, unforced update with 1 active connection and 0 busy tools returns
     * HasBlockers without logging.
     */
    override fun update(force: Boolean): UpdateResult {
        val state = state.value
        if (!state.updateAvailable) return UpdateResult.NoUpdateAvailable
        if (state.updateRunning) return UpdateResult.AlreadyRunning
        if (!state.updateDownloaded) return update()
        if (force) return update()
        if (state.activeConnectionsCount <= 0 && state.nonIdleToolsCount <= 0) return update()
        if (state.nonIdleToolsCount > 0) {
            // Each entry reads "tool:StateClassName". A tool without a channel state prints "null"
            // for its class name.
            val tools = state.nonIdleTools.joinToString {
                "${it.toString()}:${toolManager.channelState[it]?.value?.javaClass?.simpleName}"
            }
            Logger.info("Tools preventing Toolbox from the update: $tools")
        }
        return UpdateResult.HasBlockers
    }

    /**
     * Any earlier self-update failure notice is cleared first. If the directory is unwritable, a
     * notice with a help link is shown, and the update request is still issued afterwards and
     * reported as Started.
     */
    private fun update(): UpdateResult {
        notificationManager.clearSelfUpdateFailNotification()
        if (state.value.directoryIsNotWritable) {
            // If the installation path has no parent, the message falls back to the wording
            // without a path.
            val path = osIntegrationManager.installationPath.parent
            val message =
                if (path != null) trl(
                    "Cannot install the update. The Toolbox App is installed in a directory {{path}} that cannot be modified. Please reinstall it to a user-writable location to enable updates.",
                    "path" to path.toString()
                )
                else trl("Cannot install the update. The Toolbox App is installed in a directory that cannot be modified. Please reinstall it to a user-writable location to enable updates.")

            notificationManager.showSelfUpdateFailNotification(
                message,
                URL("https://www.jetbrains.com/help/toolbox-app/toolbox-app-silent-installation.html#tba_installation")
            )
        }
        toolManager.update(WellKnownChannelId.toolbox)
        return UpdateResult.Started
    }

    /**
     * The chosen option is rebuilt into an `ApplicationQuality` from its description, text, order
     * and avoid flag. Saving it re-triggers the state flow through the settings input.
     */
    override fun changeUpdateTo(option: InstalledToolSettingsViewState.UpdateOption) {
        settingsManager.updateSettings { oldSettings ->
            oldSettings.copy(
                update = oldSettings.update.copy(
                    filter = oldSettings.update.filter.copy(
                        quality = ApplicationQuality(
                            description = option.description,
                            name = option.text,
                            order = option.order,
                            avoidBetterQualities = option.avoidBetterQualities
                        )
                    )
                )
            )
        }
    }
}
