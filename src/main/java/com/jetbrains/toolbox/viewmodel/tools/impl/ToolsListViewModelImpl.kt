/*
 * Backs the tools list screen by turning tool state, settings, process, environment and connection
 * sources into three state flows: installed tools, installable tools and subscriptions. It also
 * maps user actions onto coroutines in the shared scope. Every action method launches a job and
 * returns at once, except the two suspending launchTool overloads and the two dialog factories.
 * Install, update, update-to-skipped and downgrade run only after toolInstallationDialog approves
 * the result of the matching toolStateManager check. Install additionally requires acceptance of
 * the license agreement. Non-fatal environment errors from the install paths, and failed restarts,
 * reach the user as snackbars through notifyError.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.ApplicationsRefresher
import com.jetbrains.toolbox.ModelUpdateReason
import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.coroutines.flow.lastOrAwait
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.error.ToolError
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolRestartHelper
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.FeedSource
import com.jetbrains.toolbox.tools.model.licensing.validAt
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.tools.provider.ProductLicenseProvider
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ContinueUpdateDialogViewModel
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailableSubscriptions
import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combineTransform
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlin.time.Clock
import kotlinx.datetime.toDeprecatedInstant

import okio.Path

/**
 * The three init parameters are the values shown before the first combination of each flow
 * arrives. The two nullable providers decide whether subscriptions are tracked at all. Every flow
 * and launched job lives in coroutineScope, so cancelling that scope stops all of them.
 */
internal class ToolsListViewModelImpl(
    override val isRemote: Boolean,
    private val toolStateManager: ToolStateManager,
    private val connectedToTbe: StateFlow<Boolean>,
    private val toolSettingsManager: ToolSettingsManager,
    private val toolProcessManager: ToolProcessManager,
    private val toolLaunchManager: ToolLaunchManager,
    private val applicationsRefresher: ApplicationsRefresher,
    private val osIntegrationManager: OSIntegrationManager,
    override val snackbarManager: SnackbarManager,
    val settingsManager: SettingsManager,
    private val environmentDescriptorManager: EnvironmentDescriptorManager,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    private val launchRestrictionManager: LaunchRestrictionManager,
    private val toolInstallationDialog: ToolInstallationDialog,
    private val availableSubscriptionsProvider: AvailableSubscriptionsProvider?,
    private val productLicenseProvider: ProductLicenseProvider?,
    val clock: Clock,
    override val i18n: StateFlow<I18n>,
    override val coroutineScope: CoroutineScope,
    initInstalledToolsList: DisplayedInstalledTools = DisplayedInstalledTools.StillLoading,
    initAvailable: DisplayedAvailable = DisplayedAvailable.StillLoading,
    initAvailableSubscriptions: DisplayedAvailableSubscriptions = DisplayedAvailableSubscriptions.Loading
) : ToolsListViewModel {

    /**
     * Mirrors the internal enableLicenseUI setting and follows it whenever the settings flow
     * changes.
     */
    override val licenseUIEnabled: StateFlow<Boolean> = settingsManager.settings.mapState { it.internal.enableLicenseUI }

    /**
     * Exposes the launch manager's flow itself rather than a derived one, so the view sees the
     * same set of opening channels as the launcher.
     */
    override val currentlyOpening: StateFlow<Set<ChannelId>> = toolLaunchManager.currentlyOpening

    /**
     * Built from the same state and launch managers as the view model; it is only used by restart.
     */
    private val toolRestartHelper: ToolRestartHelper = ToolRestartHelper(toolStateManager, toolLaunchManager)

    /**
     * The list is rebuilt from the latest value of every source whenever any of them changes; until
     * the first combination, initInstalledToolsList is shown. InstalledToolsCombiner reads the
     * values by position, so the order of these eight flows is fixed. A failure to read the list
     * shows LoadFailed.
     */
    override val installed: StateFlow<DisplayedInstalledTools> =
        flow<DisplayedInstalledTools> {
            // The sources are requested inside the flow builder, so an exception thrown while
            // obtaining any of them also reaches the catch below, not just errors raised during
            // collection.
            emitAll(
                combineTransform(
                    listOf(
                        i18n,
                        toolStateManager.getOrderedTools(),
                        toolSettingsManager.getCompactSettings(),
                        toolProcessManager.statusPerChannel,
                        environmentDescriptorManager.environmentDescriptor.toUninstall(),
                        settingsManager.settings.toAdvanced(),
                        launchRestrictionManager.isLaunchProhibited,
                        connectedToTbe,
                    )
                ) { values -> InstalledToolsCombiner(this@ToolsListViewModelImpl)(this, values) }
            )
        }.catch { InstalledToolsLoadFailureHandler().handle(this, it) }
            .stateIn(coroutineScope, SharingStarted.Eagerly, initInstalledToolsList)

    /**
     * initAvailable is passed as the starting value. The branches are checked in order, so a
     * disallowed installation wins over every other case.
     */
    override val available: StateFlow<DisplayedAvailable> =
        coroutineScope.createFromSuspending(initAvailable) {
            combineStates(
                toolStateManager.getAvailableToolsList(),
                connectedToTbe,
                environmentDescriptorManager.environmentDescriptor.mapState { it.tools.allowInstallation }
            ) { availableToolsList, connectedToTbe, installationAllowed ->
                if (!installationAllowed) {
                    // The feed content is ignored here, but the connection flag is still carried
                    // along.
                    DisplayedAvailable.Tools(emptyList(), connectedToTbe)
                } else if (!isRemote && connectedToTbe && availableToolsList.feedSource !is FeedSource.Ides && availableToolsList.feedSource !is FeedSource.EmbeddedIdes) {
                    // local IDE is waiting for TBE to respond with the list of its tools
                    DisplayedAvailable.WaitingForTbe
                } else if (!connectedToTbe && availableToolsList.tools.isEmpty()) {
                    // Disconnected with an empty list is read as not loaded yet. If the feed is
                    // empty but the environment is connected and the feed is an IDE feed, the code
                    // falls through to the last branch and shows an empty Tools list instead.
                    DisplayedAvailable.StillLoading
                } else {
                    // The clock is read once per combination, so every tool's license is checked
                    // against the same instant. A license not valid at that instant is replaced by
                    // null rather than dropping the tool.
                    val now = clock.now()
                    DisplayedAvailable.Tools(availableToolsList.tools.map {
                        // bestDistribution always points at the latest stable version name and
                        // build from the feed entry.
                        AvailableToolViewState(
                            toolId = it.toolId,
                            name = it.name,
                            description = it.description,
                            vendor = it.vendor,
                            icon = it.icon?.image,
                            stableVersionName = it.latestStableVersionName,
                            latestBuildNumber = it.latestStableBuild,
                            freshnessPeriod = it.freshnessPeriod,
                            licenseInfo = it.licenseInfo?.takeIf { licenseInfo -> licenseInfo.validAt(now.toDeprecatedInstant()) },
                            languages = it.languages,
                            htmlDescription = it.htmlDescription,
                            bestDistribution = DistributionId(it.toolId, it.latestStableVersionName, it.latestStableBuild),
                            downloadSize = it.downloadSize,
                            vendorInstalled = it.vendorInstalled,
                        )
                    }, connectedToTbe)
                }
            }
        }

    /**
     * Subscriptions are tracked only when both providers exist; otherwise the value is a constant
     * empty list. While connected to TBE no subscriptions are offered.
     */
    override val availableSubscriptions: StateFlow<DisplayedAvailableSubscriptions> =
        if (availableSubscriptionsProvider != null && productLicenseProvider != null) {
            // flatMapLatest cancels the inner flow when the connection flag changes. For example,
            // connecting while subscriptions are being combined switches to the constant empty
            // value.
            connectedToTbe.flatMapLatest { connectedToTbe ->
                if (connectedToTbe) {
                    flowOf(DisplayedAvailableSubscriptions.Subscriptions.empty)
                } else {
                    // The two provider states are merged by
                    // ToolsListViewModelImplAvailableSubscriptions, passed as the combining
                    // function.
                    combineStates(
                        availableSubscriptionsProvider.state,
                        productLicenseProvider.state,
                        ToolsListViewModelImplAvailableSubscriptions
                    )
                }
            }.stateIn(coroutineScope, SharingStarted.Eagerly, initialValue = initAvailableSubscriptions)
        } else {
            // In this branch initAvailableSubscriptions is never used and the value never changes.
            MutableStateFlow(DisplayedAvailableSubscriptions.Subscriptions.empty)
        }

    /**
     * Runs in the background. A missing build is raised inside the try, so it passes through the
     * same error handling as every other failure. Because of &&, the license agreement is only
     * asked for after the dialog returns true. Install runs only when both return true.
     */
    override fun install(
        toolId: ToolId,
        toolName: String,
        stableVersionName: String,
        latestBuildNumber: BuildNumber,
        isUnmanaged: Boolean
    ) {
        coroutineScope.launch {
            try {
                val availableToolBuild =
                    toolStateManager.getAvailableToolBuild(toolId, stableVersionName, latestBuildNumber)
                        .lastOrAwait() ?: throw ToolError.ToolNotFoundInFeed(toolId, latestBuildNumber)
                if (toolInstallationDialog.showDialog(
                        toolStateManager.canInstall(
                            toolId,
                            stableVersionName,
                            latestBuildNumber
                        )
                    ) &&
                    uiLicenseAgreementManager.acceptLicenseAgreement(
                        toolName,
                        availableToolBuild.licenseAgreement
                    )
                ) {
                    toolStateManager.install(toolId, stableVersionName, latestBuildNumber, isUnmanaged)
                }
            } catch (err: Throwable) {
                // Non-fatal environment errors are shown to the user, everything else propagates
                if (err is EnvironmentError && !isFatal(err)) {
                    notifyError(err)
                } else {
                    // Rethrowing inside launch hands the error to the scope's normal exception
                    // handling rather than to the caller, which has already returned.
                    throw err
                }
            }
        }
    }

    /**
     * Uses the same error policy as install, with no confirmation dialog and no license prompt.
     */
    override fun installLocalCounterpart(channelId: ChannelId) {
        coroutineScope.launch {
            try {
                toolStateManager.installLocalCounterpart(channelId)
            } catch (err: Throwable) {
                if (err is EnvironmentError && !isFatal(err)) {
                    notifyError(err)
                } else {
                    throw err
                }
            }
        }
    }

    /**
     * The update only starts if the dialog approves the canUpdate result for this channel.
     */
    override fun updateApplication(channelId: ChannelId) {
        coroutineScope.launch {
            if (toolInstallationDialog.showDialog(toolStateManager.canUpdate(channelId))) {
                toolStateManager.update(channelId)
            }
        }
    }

    /**
     * Unlike single updates, no dialog is shown before updating every tool.
     */
    override fun updateAll() {
        coroutineScope.launch {
            toolStateManager.updateAll()
        }
    }

    /**
     * The refresh is tagged as a user request so the refresher can tell it apart from other
     * reasons.
     */
    override fun scheduleApplicationsListRefresh() {
        coroutineScope.launch { applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST) }
    }

    /**
     * Returns the Job so callers can wait for it. It skips checks and runs as the user, and
     * refreshes the channel's state only after launchTool returns.
     */
    override fun launchSetupWizard(channelId: ChannelId, toolId: ToolId): Job = coroutineScope.launch {
        launchTool(channelId, toolId, true, RunAsMode.RunAsUser)
        toolStateManager.refresh(channelId)
    }

    /**
     * The two null arguments are passed positionally to the launch manager; the remaining options
     * are forwarded unchanged.
     */
    override suspend fun launchTool(
        channelId: ChannelId,
        toolId: ToolId,
        skipChecks: Boolean,
        runAsMode: RunAsMode?,
        runInSandbox: Boolean?
    ) = toolLaunchManager.launchTool(channelId, toolId, null, null, skipChecks, runAsMode, runInSandbox)

    override suspend fun launchTool(path: Path, arguments: List<String>, runAsMode: RunAsMode) =
        toolLaunchManager.launchTool(path, arguments, runAsMode)

    /**
     * If no running process is found for the channel, nothing happens.
     */
    override fun shutdownTool(channelId: ChannelId, forceKill: Boolean) {
        coroutineScope.launch {
            toolProcessManager.findByChannelId(channelId)?.shutdown(forceKill)
        }
    }

    /**
     * Each call creates a new dialog view model sharing the managers and scope, so no dialog state
     * is kept here.
     */
    override fun uninstall(channelId: ChannelId): UninstallToolDialogViewModel =
        UninstallToolDialogViewModelImpl(channelId, toolStateManager, toolProcessManager, coroutineScope)

    /**
     * Like uninstall, this returns a fresh dialog view model that works on the same channel
     * through the shared managers and scope.
     */
    override fun stopProcessesToUpdate(channelId: ChannelId): ContinueUpdateDialogViewModel =
        ContinueUpdateDialogViewModelImpl(channelId, toolStateManager, toolProcessManager, coroutineScope)

    /**
     * Launch is allowed again for the channel before the install or update is cancelled, and both
     * steps run in one coroutine in this order.
     */
    override fun cancel(channelId: ChannelId) {
        coroutineScope.launch {
            launchRestrictionManager.allowLaunch(channelId)
            toolStateManager.cancelInstallOrUpdate(channelId)
        }
    }

    /**
     * The given build number is stored as skipped for this channel; the manager decides what that
     * hides.
     */
    override fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber) {
        coroutineScope.launch {
            toolStateManager.skipUpdate(channelId, buildNumber)
        }
    }

    /**
     * Uses the same dialog gate as updateApplication, with the canUpdateToSkipped check.
     */
    override fun updateToSkipped(channelId: ChannelId) {
        coroutineScope.launch {
            if (toolInstallationDialog.showDialog(toolStateManager.canUpdateToSkipped(channelId))) {
                toolStateManager.updateToSkipped(channelId)
            }
        }
    }

    /**
     * The downgrade runs only if the dialog approves the canDowngrade result.
     */
    override fun downgrade(channelId: ChannelId) {
        coroutineScope.launch {
            if (toolInstallationDialog.showDialog(toolStateManager.canDowngrade(channelId))) {
                toolStateManager.downgrade(channelId)
            }
        }
    }

    /**
     * Passes the reveal of this tool to the state manager in the background.
     */
    override fun revealed(toolId: ToolId) {
        coroutineScope.launch {
            toolStateManager.revealed(toolId)
        }
    }

    /**
     * from and to are list positions, forwarded without checks.
     */
    override fun reorderTools(from: Int, to: Int) {
        coroutineScope.launch {
            toolStateManager.reorderTools(from, to)
        }
    }

    /**
     * Stops silently if the channel has no installed tool. If a log path exists, it is opened and
     * the snackbar is skipped. Otherwise a not-found message names the tool.
     */
    override fun showLogs(channelId: ChannelId) {
        coroutineScope.launch {
            val tool = toolStateManager.getInstalledTool(channelId).value ?: return@launch

            toolSettingsManager.getLogs(channelId)?.let {
                osIntegrationManager.openPath(it)
                return@launch
            }

            snackbarManager.showSnackbar(snackbarManager.toolLogsNotFound(tool.toolName))
        }
    }

    /**
     * Only a Failure result is reported. If the tool disappeared meanwhile, the error carries an
     * empty name.
     */
    override fun restart(channelId: ChannelId) {
        coroutineScope.launch {
            if (toolRestartHelper.restart(channelId) is ToolRestartHelper.RestartResult.Failure) {
                notifyError(
                    ToolError.RestartFailed(
                        toolStateManager.getInstalledTool(channelId).value?.toolName ?: ""
                    )
                )
            }
        }
    }

    /**
     * Shown in its own coroutine so callers do not wait on the snackbar. The text is localized
     * with the i18n value current when that coroutine runs.
     */
    private fun notifyError(error: EnvironmentError) {
        coroutineScope.launch {
            snackbarManager.showSnackbar(snackbarManager.inAppNotification(error.localized.localize(i18n.value)))
        }
    }



}
