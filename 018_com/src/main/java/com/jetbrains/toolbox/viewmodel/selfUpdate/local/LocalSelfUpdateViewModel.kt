/*
 * Builds the state shown on the Toolbox App's self-update screen and turns user actions into
 * update starts and settings changes. One state flow combines four sources: the tool manager's
 * channel model, settings, the available tools feed and the restart blockers. From them it derives
 * the quality options, whether an update exists, is running or is already downloaded, and what
 * blocks a restart. update(force) decides from the latest state value whether to start an update
 * through the tool manager. changeUpdateTo writes the chosen quality into settings, and that
 * change flows back into the combined state.
 */
package com.jetbrains.toolbox.viewmodel.selfUpdate.local

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.coroutines.flow.DerivedStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.feed.devToolboxQuality
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import com.jetbrains.toolbox.viewmodel.tools.normalizeQualityOptions

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.sample

import org.tinylog.kotlin.Logger

class LocalSelfUpdateViewModel(private val toolManager: ToolManager,
                               private val settingsManager: SettingsManager,
                               restartInhibitor: AppRestartInhibitor,
                               private val availableTools: StateFlow<AvailableTools>) : SelfUpdateViewModel {

    /**
     * The state is recomputed whenever any of the four sources emits. The toolbox channel's
     * pending change option decides the branch: null gives the no-update state, and a value gives
     * the update state.
     */
    override val state: StateFlow<SelfUpdateViewState> =
        combineStates(toolManager.getModel(),
                      settingsManager.settings,
                      availableTools,
                      restartInhibitor.restartBlockedBy) { tools, settings, available, restartBlockedBy ->
            val update = tools[WellKnownChannelId.toolbox]?.changeOptions?.update

            // Each offered toolbox version contributes its quality, and duplicates are dropped
            // before sorting by order. For example, qualities with orders 2, 0 and 2 become two
            // options, in the order 0 then 2. If toolbox is missing from the feed, the list is
            // empty.
            val updateTo = available.getTools()[WellKnownApplications.toolbox]?.versions?.map {
                it.version.quality
                    }?.distinct()?.sortedBy {
                        it.order
                    }?.map{
                        // The fourth argument is true only for the option whose order equals
                        // devToolboxQuality's order.
                        InstalledToolSettingsViewState.UpdateOption(it.order,
                                                                    it.name,
                                                                    it.description,
                                                                    it.order == devToolboxQuality.order,
                                                                    it.avoidBetterQualities)
                    } ?: emptyList()
            // The chosen quality is matched by order; one no longer offered is added as such.
            val (updateToOptions, selectedUpdateTo) = normalizeQualityOptions(updateTo, settings.update.filter.quality)

            // Active connections are only counted. For updating tools the owner ids are kept, so
            // that update(force) can log which tools block it.
            val activeConnectionsCount = restartBlockedBy.count { it is AppRestartInhibitor.BlockOwner.ActiveConnection }
            val nonIdleToolsIds = restartBlockedBy.filterIsInstance<AppRestartInhibitor.BlockOwner.UpdatingTool>().map { it.owner }

            // With no pending update, any channel state other than Idle or Refreshing counts as
            // running, and that includes an absent toolbox channel.
            if (update == null) {
                val updateRunning = tools[WellKnownChannelId.toolbox] !is ChannelState.Idle &&
                                    tools[WellKnownChannelId.toolbox] !is ChannelState.Refreshing
                SelfUpdateViewState(updateRunning,
                                    false,
                                    null,
                                    false,
                                    "",
                                    "",
                                    null,
                                    updateToOptions,
                                    selectedUpdateTo,
                                    activeConnectionsCount,
                                    nonIdleToolsIds)

            } else {
                val version = update.build.version.name
                // While downloading, the initial value reads the current progress and later values
                // are sampled every 1000 ms. Verifying and Unpacking report full progress (1f),
                // and any other state reports none.
                val downloadProgress: StateFlow<Float>? = when (val state = tools[WellKnownChannelId.toolbox]) {
                    is ChannelState.Downloading -> {
                        // Progress updates are sampled at most once per second
                        DerivedStateFlow({ state.progress.value.value.toFloat() }, state.progress.value.sample(1000L))
                    }
                    is ChannelState.Verifying, is ChannelState.Unpacking -> MutableStateFlow(1f)
                    else -> null
                }
                // This branch also excludes SelfUpdatePending, because a downloaded update that
                // waits for a restart is reported as downloaded rather than running.
                val updateRunning = tools[WellKnownChannelId.toolbox] !is ChannelState.Idle &&
                                    tools[WellKnownChannelId.toolbox] !is ChannelState.Refreshing &&
                                    tools[WellKnownChannelId.toolbox] !is ChannelState.SelfUpdatePending

                val updateDownloaded = tools[WellKnownChannelId.toolbox] is ChannelState.SelfUpdatePending

                SelfUpdateViewState(updateRunning,
                                    true,
                                    downloadProgress,
                                    updateDownloaded,
                                    version,
                                    "Toolbox App $version",
                                    update.build.build.whatsNew,
                                    updateToOptions,
                                    selectedUpdateTo,
                                    activeConnectionsCount,
                                    nonIdleToolsIds)
            }
        }

    /**
     * Searches the builds of every toolbox version for the one whose id equals the running build
     * number. The result is null when toolbox, its versions or a matching build is absent.
     */
    override fun getWhatsNewInCurrentBuild(): WhatsNew? {
        return availableTools.value.getTools()[WellKnownApplications.toolbox]?.versions
            ?.flatMap { it.builds }
            ?.firstOrNull { it.id == Build.buildNumber }?.whatsNew
    }

    /**
     * The branch order is significant. A download that has not finished is started even when
     * blockers exist. force bypasses blockers only for an update that is already downloaded.
     * Example: downloaded, one active connection, force false gives HasBlockers.
     */
    override fun update(force: Boolean): SelfUpdateViewModel.UpdateResult =
        with(state.value) {
            when {
                !updateAvailable -> {
                    UpdateResult.NoUpdateAvailable
                }
                updateRunning -> {
                    UpdateResult.AlreadyRunning
                }
                !updateDownloaded -> {
                    update()
                }
                force -> {
                    update()
                }
                activeConnectionsCount > 0 || nonIdleToolsCount > 0 -> {
                    if (nonIdleToolsCount > 0) {
                        // Each entry pairs a blocking tool id with the simple class name of its
                        // current channel state, or null when the tool manager has no state for
                        // it.
                        val preventedToolsByChannelName = nonIdleTools
                            .joinToString {
                                it.toString() + ":" + toolManager.getChannelState()[it]?.value?.javaClass?.simpleName
                            }
                        Logger.info("Tools preventing Toolbox from the update: $preventedToolsByChannelName")
                    }

                    UpdateResult.HasBlockers
                }
                else -> {
                    update()
                }

            }
        }

    /**
     * Starts the toolbox channel update and reports Started without checking anything about the
     * call.
     */
    private fun update(): SelfUpdateViewModel.UpdateResult {
        toolManager.update(WellKnownChannelId.toolbox)
        return UpdateResult.Started
    }

    /**
     * Replaces only the update filter's quality through nested copies, so all other settings stay
     * as they were. The new ApplicationQuality is built from the option's fields and reaches the
     * state through the settings flow.
     */
    override fun changeUpdateTo(option: InstalledToolSettingsViewState.UpdateOption) {
        settingsManager.updateSettings {
            it.copy(update = it.update.copy(filter = it.update.filter.copy(quality = ApplicationQuality(option.description,
                                                                                                        option.text,
                                                                                                        option.order,
                                                                                                        option.avoidBetterQualities))))
        }
    }
}
