/*
 * Builds and acts on the state of the app's own update. The `state` flow combines the tool manager
 * model, settings, the available-tools version and restart blockers into one eagerly shared
 * `SelfUpdateViewState`. `update(force)` reads the current value of that state to decide whether
 * to start an update or to report why it cannot. Starting an update goes through
 * `toolManager.update` for the `WellKnownChannelId.toolbox` channel. `changeUpdateTo` writes the
 * chosen quality into settings, and that change flows back into `state`, which recomputes the
 * offered options.
 */
package com.jetbrains.toolbox.viewmodel.selfUpdate.local

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.coroutines.flow.DerivedStateFlow
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.NotificationManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ApplicationQuality
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.tools.model.devToolboxQuality
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.AvailableToolsVersion
import com.jetbrains.toolbox.tools.provider.BuildPredicate
import com.jetbrains.toolbox.tools.provider.asVersionValues
import com.jetbrains.toolbox.tools.provider.ToolPredicate
import com.jetbrains.toolbox.tools.provider.queryBuildOrNull
import com.jetbrains.toolbox.tools.provider.queryToolOrNull
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import com.jetbrains.toolbox.viewmodel.tools.normalizeQualityOptions
import java.net.URI
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.sample
import kotlinx.coroutines.flow.stateIn
import org.tinylog.kotlin.Logger

/**
 * Because `state` uses `SharingStarted.Eagerly`, collection begins in `coroutineScope` as soon as
 * the object is constructed, so the scope must already be active.
 */
class LocalSelfUpdateViewModel(
    private val toolManager: ToolManager,
    private val settingsManager: SettingsManager,
    restartInhibitor: AppRestartInhibitor,
    private val availableTools: AvailableToolsFacade,
    private val notificationManager: NotificationManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val coroutineScope: CoroutineScope
) : SelfUpdateViewModel {

    /**
     * Finds the one build that matches the app id and the running `Build.buildNumber`, and returns
     * its release notes. The result is null when no build matches or when that build has no notes.
     */
    override suspend fun getWhatsNewInCurrentBuild(): WhatsNew? {
        val buildInfo = availableTools.builds.queryBuildOrNull(
            BuildPredicate.Single.Specific(
                WellKnownApplications.toolbox,
                Build.buildNumber
            )
        )

        return buildInfo?.build?.whatsNew
    }

    /**
     * The order of the checks matters. Checks that reject come first, and a not-yet-downloaded
     * update starts regardless of blockers. Only a downloaded update is held back by blockers.
     * Example: available, not running, downloaded, `force` false and one active connection gives
     * `HasBlockers`; the same case with `force` true starts the update.
     */
    override fun update(force: Boolean): SelfUpdateViewModel.UpdateResult {
        val curState = state.value

        return when {
            !curState.updateAvailable -> SelfUpdateViewModel.UpdateResult.NoUpdateAvailable
            curState.updateRunning -> SelfUpdateViewModel.UpdateResult.AlreadyRunning
            !curState.updateDownloaded -> update()
            force -> update()
            curState.activeConnectionsCount <= 0 && curState.nonIdleToolsCount <= 0 -> update()
            else -> {
                if (curState.nonIdleToolsCount > 0) {
                    // Each blocking channel is logged as its id followed by the simple class name
                    // of its current channel state, or by null when `channelState` has no entry
                    // for it.
                    val nonIdleTools = curState.nonIdleTools.joinToString {
                        "$it:" + toolManager.channelState[it]?.value?.javaClass?.simpleName
                    }
                    Logger.info("Tools preventing Toolbox from the update: $nonIdleTools")
                }
                SelfUpdateViewModel.UpdateResult.HasBlockers
            }
        }
    }

    /**
     * Clears any failure notice left by an earlier attempt before this attempt, so only a new
     * failure is shown.
     */
    private fun update(): SelfUpdateViewModel.UpdateResult {
        notificationManager.clearSelfUpdateFailNotification()
        // The failure message includes the parent directory of the install path when there is one.
        // After the notice, execution continues to the update request, and the method returns
        // `Started`.
        if (state.value.directoryIsNotWritable) {
            val failMessage = osIntegrationManager.installationPath.parent?.let {
                trl("Cannot install the update. The Toolbox App is installed in a directory {{path}} that cannot be modified. Please reinstall it to a user-writable location to enable updates.", "path" to it.toString())
                    ?: trl("Cannot install the update. The Toolbox App is installed in a directory that cannot be modified. Please reinstall it to a user-writable location to enable updates.")
            } ?: trl("Cannot install the update. The Toolbox App is installed in a directory that cannot be modified. Please reinstall it to a user-writable location to enable updates.")
            notificationManager.showSelfUpdateFailNotification(
                failMessage,
                downloadLink = URI("https://docs.example/self-update-directory").toURL()
            )
        }
        toolManager.update(WellKnownChannelId.toolbox)

        return SelfUpdateViewModel.UpdateResult.Started
    }

    /**
     * The lambda runs again whenever any of the four sources emits. Until the first result
     * arrives, `stateIn` supplies a placeholder with no update available, a zero progress flow and
     * no options.
     */
    override val state: StateFlow<SelfUpdateViewState> = combine(
        toolManager.model,
        settingsManager.settings,
        availableTools.observeAvailableToolsVersion().asVersionValues(),
        restartInhibitor.restartBlockedBy,
    ) { tools, settings, availableToolsVersion, blockers ->

        val toolboxChannelState = tools[WellKnownChannelId.toolbox]
        // The pending update's build is used only as a fallback when the channel state carries no
        // target build.
        val update = toolboxChannelState?.changeOptions?.update

        val directoryIsNotWritable =
            (toolboxChannelState?.changeOptions?.status == ChangeOptions.Status.DirectoryIsNotWritable)

        val selectedUpdateToOption = settings.update.filter.quality
        // Qualities of all known versions are reduced to one per `order` and sorted in ascending
        // order. Example: orders 3, 1, 3 become 1, 3. When the tool is not found, the list is
        // empty.
        val updateToOptions = (availableTools.tools
            .queryToolOrNull(
                ToolPredicate.ByToolId(setOf(WellKnownApplications.toolbox)),
                AvailableToolsVersion.Min(availableToolsVersion)
            )?.versions?.map { it.version.quality }?.distinctBy { it.order }?.sortedBy { it.order } ?: emptyList())
            .map {
                // The fourth argument marks the option whose order equals
                // `devToolboxQuality.order`.
                InstalledToolSettingsViewState.UpdateOption(
                    it.order,
                    it.name,
                    it.description,
                    it.order == devToolboxQuality.order,
                    false
                )
            }
        // Only ActiveConnection blockers are counted; channel blockers (the tools being updated) are
        // listed by their channel ids.
        val activeConnectionsCount: Int = blockers.count { it is AppRestartInhibitor.BlockOwner.ActiveConnection }
        val nonIdleToolsCount = blockers.filterIsInstance<ChannelId>()

        // Both branches below use this pair, so the options and the selection are filled in even
        // when no build is known.
        val (availableUpdateOptions, selectedOption) = normalizeQualityOptions(updateToOptions, selectedUpdateToOption)

        // A channel state that has a target build takes precedence over `update?.build`.
        val buildInfo = (toolboxChannelState as? ChannelState.HasTargetBuild)?.build ?: update?.build

        // With no build, the state reports no update, has empty version strings and no progress,
        // but still carries the options, the blocker counts and the writability flag.
        if (buildInfo == null) SelfUpdateViewState(
            false,
            false,
            null,
            false,
            directoryIsNotWritable,
            "",
            "",
            null,
            availableUpdateOptions,
            selectedOption,
            activeConnectionsCount,
            nonIdleToolsCount,
            false,
        ) else {
            // The version name feeds both the version field and the display title built from it.
            val version = buildInfo.version.name
            // While downloading, progress is read from the channel's progress value and refreshed
            // at most once per 1000 ms. Verifying and unpacking report a constant 1f, and any
            // other state has no progress flow.
            val packageGetter = when (toolboxChannelState) {
                is ChannelState.Downloading -> DerivedStateFlow(
                    { toolboxChannelState.progress.value.value.toFloat() },
                    toolboxChannelState.progress.value.sample(1000)
                )
                is ChannelState.Verifying, is ChannelState.Unpacking -> MutableStateFlow(1f)
                else -> null
            }
            // Any channel state other than the four listed here counts as true.
            val isUpdateDownloadedAndReadyToBeInstalled = toolboxChannelState !is ChannelState.Idle
                && toolboxChannelState !is ChannelState.Refreshing
                && toolboxChannelState !is ChannelState.SelfUpdatePending
                && toolboxChannelState !is ChannelState.RefreshingPendingSelfUpdate
            // True only in the two pending-self-update states, including the one that is
            // refreshing.
            val isSelfUpdate =
                toolboxChannelState is ChannelState.SelfUpdatePending || toolboxChannelState is ChannelState.RefreshingPendingSelfUpdate
            SelfUpdateViewState(
                isUpdateDownloadedAndReadyToBeInstalled,
                true,
                packageGetter,
                isSelfUpdate,
                directoryIsNotWritable,
                version,
                "Toolbox App $version",
                buildInfo.build.whatsNew,
                availableUpdateOptions,
                selectedOption,
                activeConnectionsCount,
                nonIdleToolsCount,
                false,
            )
        }


    }.stateIn(
        coroutineScope,
        SharingStarted.Eagerly,
        SelfUpdateViewState(
            false,
            false,
            MutableStateFlow(0f),
            false,
            false,
            "",
            "",
            null,
            emptyList(),
            InstalledToolSettingsViewState.UpdateOption(
                0, "", "", false, false
            ),
            0,
            emptyList(),
            true
        )
    )

    /**
     * The settings are updated through nested copies, so only the quality filter changes. The new
     * `ApplicationQuality` is built from the option's description, text and order, in that
     * argument order.
     */
    override fun changeUpdateTo(option: InstalledToolSettingsViewState.UpdateOption) {
        settingsManager.updateSettings {
            it.copy(
                update = it.update.copy(
                    filter = it.update.filter.copy(
                        quality = ApplicationQuality(
                            option.description,
                            option.text,
                            option.order
                        )
                    )
                )
            )
        }
    }
}
