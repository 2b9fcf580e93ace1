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
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.gateway.error.ToolError
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.build.number.BuildNumber
import com.jetbrains.toolbox.platform.image.internal.getImage___CWKLA
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolRestartHelper
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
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
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

import okio.Path

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

class ToolsListViewModelImpl(
    override val isRemote: Boolean,
    private val toolStateManager: ToolStateManager,
    private val connectedToTbe: StateFlow<Boolean>,
    private val toolSettingsManager: ToolSettingsManager,
    private val toolProcessManager: ToolProcessManager,
    private val toolLaunchManager: ToolLaunchManager,
    private val applicationsRefresher: ApplicationsRefresher,
    private val osIntegrationManager: OSIntegrationManager,
    override val snackbarManager: SnackbarManager,
    private val settingsManager: SettingsManager,
    private val environmentDescriptorManager: EnvironmentDescriptorManager,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    private val launchRestrictionManager: LaunchRestrictionManager,
    private val toolInstallationDialog: ToolInstallationDialog,
    private val availableSubscriptionsProvider: AvailableSubscriptionsProvider?,
    private val productLicenseProvider: ProductLicenseProvider?,
    private val clock: Clock,
    override val i18n: StateFlow<I18n>,
    override val coroutineScope: CoroutineScope,
    initInstalledToolsList: DisplayedInstalledTools = DisplayedInstalledTools.StillLoading,
    initAvailable: DisplayedAvailable = DisplayedAvailable.StillLoading,
    initAvailableSubscriptions: DisplayedAvailableSubscriptions = DisplayedAvailableSubscriptions.Loading
) : ToolsListViewModel {

    /**
     * Follows the internal settings flag, so toggling it there updates this state.
     */
    override val licenseUIEnabled: StateFlow<Boolean> = settingsManager.settings.mapState { it.internal.enableLicenseUI }

    override val currentlyOpening: StateFlow<Set<ChannelId>> = toolLaunchManager.currentlyOpening

    private val toolRestartHelper: ToolRestartHelper = ToolRestartHelper(toolStateManager, toolLaunchManager)

    /**
     * The list is built from the latest value of every source and re-emitted whenever any of them
     * changes; until the first combination, initInstalledToolsList is shown.
     */
    override val installed: StateFlow<DisplayedInstalledTools> =
        flow {
            // The array form of combine hands over values by position only, so the indexes read
            // below must follow the order of these eight flows; adding or moving a flow means
            // renumbering every cast.
            emitAll(
                combine(
                    i18n,
                    toolStateManager.getOrderedTools(),
                    toolSettingsManager.getCompactSettings(),
                    toolProcessManager.statusPerChannel,
                    environmentDescriptorManager.environmentDescriptor.map { it?.tools },
                    settingsManager.settings.map { it as? SelfSettings },
                    launchRestrictionManager.isLaunchProhibited(),
                    connectedToTbe
                )
                { arrayOfValueArgs ->

                    val i18nizer = arrayOfValueArgs[0] as I18n
                    // These casts are unchecked and depend only on position; a flow that emits a
                    // different type fails here at runtime, not at compile time.
                    val tools = arrayOfValueArgs[1] as MutableList<ChannelId>
                    val compactSettings = arrayOfValueArgs[2] as MutableMap<ChannelId, CompactToolSettings>
                    val statuses = arrayOfValueArgs[3] as Map<ChannelId, ToolProcessManager.ToolStatus>
                    // A null environment descriptor yields null tools, so uninstalling stays
                    // allowed by default.
                    val environmentTools = arrayOfValueArgs[4] as? EnvironmentDescriptor.Tools
                    val allowUninstall = environmentTools?.allowUninstallation ?: true
                    // Settings that are not SelfSettings count as persisting performance data.
                    val persistPerformanceData = (arrayOfValueArgs[5] as? SelfSettings)?.internal?.persistPerformanceData ?: true
                    val launchProhibited = arrayOfValueArgs[6] as Boolean
                    val connectedToTbe = arrayOfValueArgs[7] as Boolean

                    DisplayedInstalledTools.Tools(
                        tools = tools.map { channelId ->
                            val compactSettingsPerChannel = compactSettings[channelId] ?: CompactToolSettings()
                            // A channel with no known process status gets ToolStatus(0, 0).
                            val status = statuses[channelId] ?: ToolProcessManager.ToolStatus(0, 0)
                            val runDisabledAgain = DisabledTool(
                                disabledUntil = compactSettingsPerChannel.runDisabledAgain,
                                disabledForVersion = compactSettingsPerChannel.runDisabledForVersion
                            )
                            // Pending restart and uninstalling are read when the values are
                            // combined, not observed, so a change in either shows only after one
                            // of the combined flows emits again.
                            val restarting = toolRestartHelper.hasPendingRestart(channelId)
                            val uninstalling = toolStateManager.isUninstalling(toolId = channelId)
                            ViewStatePerChannel(
                                installedTool = i18nizer.tr(channelId.installedTool),
                                executionCount = if (persistPerformanceData) compactSettingsPerChannel.runCount else -1,
                                uptime = if (persistPerformanceData) compactSettingsPerChannel.totalRunTime.seconds else Duration.ZERO,
                                status = status,
                                environmentSupportsRestartingTool = connectedToTbe && !restarting,
                                environmentSupportsUninstallation = !uninstalling && allowUninstall,
                                disabled = runDisabledAgain.disabledUntil,
                                disabledForVersion = runDisabledAgain.disabledForVersion,
                                showDisableLaunch = isRemote,
                                showAlwaysAskBeforeLaunch = isRemote,
                                alwaysAskBeforeLaunch = compactSettingsPerChannel.alwaysAskBeforeLaunch,
                                prohibitedLaunch = launchProhibited,
                                updateApiResult = i18nizer.tr(channelId.availableToolVersion),
                                freshnessPeriod = channelId.freshnessPeriod,
                                postInstallationInformation = channelId.postInstallationInformation?.let { i18nizer.tr(it) },
                            )
                        }.toMutableList()
                    )
                })
        }.stateIn(coroutineScope, SharingStarted.Eagerly, initInstalledToolsList)

    override val available: StateFlow<DisplayedAvailable> =
        coroutineScope.createFromSuspending(initAvailable) {
            // The available-tools state is awaited once before combining, so nothing from this
            // block is shown until that call returns.
            combineStates(
                i18n,
                coroutineScope.async { toolStateManager.getAvailableTools() }.await(),
                connectedToTbe,
                environmentDescriptorManager.environmentDescriptor.mapState { it?.tools?.allowInstallation ?: true }
            ) { i18nizer, availableToolsList, connectedToTbe, installationAllowed ->
                if (!installationAllowed) {
                    DisplayedAvailable.InstallationProhibited
                } else if (!isRemote && !availableToolsList.fromTbe && connectedToTbe) {
                    // local IDE is waiting for TBE to respond with the list of its tools
                    DisplayedAvailable.WaitingForTbe
                } else if (!connectedToTbe && availableToolsList.tools.isEmpty()) {
                    DisplayedAvailable.StillLoading
                } else {
                    // One instant is taken per emission so every license is checked against the
                    // same time; licenses not valid at that time are shown as absent, and nothing
                    // re-checks them as time passes until an input emits again.
                    val now = clock.now()
                    DisplayedAvailable.Tools(availableToolsList.tools.map {
                        AvailableToolViewState(
                            toolId = it.toolId,
                            name = it.name,
                            description = i18nizer.tr(it.description),
                            vendor = it.vendor,
                            icon = it.icon_CQRfofY?.getImage___CWKLA(),
                            latestStableVersionName = it.latestStableVersionName,
                            latestStableBuild = it.latestStableBuild,
                            freshnessPeriod = it.freshnessPeriod,
                            licenseInfo = it.licenseInfo?.takeIf { licenseInfo -> licenseInfo.validAt(now) },
                            appLanguages = it.languages,
                            htmlDescription = it.htmlDescription?.let { htmlDescription -> i18nizer.tr(htmlDescription) },
                            distributionId = DistributionId(it.toolId, it.latestStableVersionName, it.latestStableBuild)
                        )
                    }, connectedToTbe)
                }
            }
        }

    /**
     * Subscriptions are tracked only when both providers exist; otherwise the value is a constant
     * empty list that never reports loading.
     */
    override val availableSubscriptions: StateFlow<DisplayedAvailableSubscriptions> =
        if (availableSubscriptionsProvider != null && productLicenseProvider != null) {
            // flatMapLatest drops the inner combine and starts a new one each time connectivity
            // changes, so each emission uses the current connection flag.
            connectedToTbe.flatMapLatest { connectedToTbe ->
                combine(
                    i18n,
                    availableSubscriptionsProvider.availableSubscriptions,
                    productLicenseProvider.license,
                    environmentDescriptorManager.environmentDescriptor.map { it?.tools?.allowInstallation ?: true })
                { i18nCtx, availableSubscriptions, license, installationAllowed ->
                    if (!installationAllowed) {
                        // Prohibited installation still yields a Subscriptions value, flagged as
                        // not allowed, rather than Loading.
                        DisplayedAvailableSubscriptions.Subscriptions(installationAllowed = false)
                    } else if (!connectedToTbe && availableSubscriptions.isEmpty()) {
                        DisplayedAvailableSubscriptions.Loading
                    } else {
                        val subscriptions =
                            DisplayedAvailableSubscriptions.Subscriptions(
                                subscriptions = availableSubscriptions.map {
                                    ViewStatePerSubscription(
                                        subscription = i18nCtx.tr(it),
                                        subscriptionVersion = ""
                                    )
                                },
                                subscriptionLicense = license?.takeIf { licenseStatus -> licenseStatus is DisplayedProductLicense.ProductLicense }
                            )
                        subscriptions
                    }
                }
            }.stateIn(coroutineScope, SharingStarted.Eagerly, initialValue = initAvailableSubscriptions)
        } else {
            MutableStateFlow(DisplayedAvailableSubscriptions.Subscriptions.empty)
        }

    override fun install(
        toolId: ToolId,
        toolName: String,
        stableVersionName: String,
        latestBuildNumber: BuildNumber,
        isUnmanaged: Boolean
    ) {
        coroutineScope.launch {
            try {
                // A build missing from the feed is turned into ToolNotFoundInFeed so that it goes
                // through the same error handling as other failures.
                val availableToolBuild =
                    toolStateManager.getAvailableToolBuild(toolId, stableVersionName, latestBuildNumber)
                        .lastOrAwait() ?: throw ToolError.ToolNotFoundInFeed(toolId, latestBuildNumber)
                // Because of short-circuiting, the license agreement is asked for only after the
                // installation dialog is accepted, and installing needs both.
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
                    throw err
                }
            }
        }
    }

    override fun installLocalCounterpart_CH08qv8(channelId: ChannelId) {
        coroutineScope.launch {
            try {
                toolStateManager.installLocalCounterpart_R5oYZt4(channelId)
            } catch (err: Throwable) {
                // Same rule as in install: non-fatal environment errors become a notification and
                // everything else is rethrown.
                if (err is EnvironmentError && !isFatal(err)) {
                    notifyError(err)
                } else {
                    throw err
                }
            }
        }
    }

    override fun updateApplication_CH08qv8(channelId: ChannelId) {
        coroutineScope.launch {
            // Unlike install, errors here are not caught and go straight to coroutineScope.
            if (toolInstallationDialog.showDialog(toolStateManager.canUpdate_R5oYZt4(channelId))) {
                toolStateManager.update_R5oYZt4(channelId)
            }
        }
    }

    override fun updateAll() {
        coroutineScope.launch {
            toolStateManager.updateAll()
        }
    }

    override fun scheduleApplicationsListRefresh() {
        coroutineScope.launch { applicationsRefresher.scheduleApplicationsListRefresh(ModelUpdateReason.USER_REQUEST) }
    }

    /**
     * Joining the launch first means the refresh runs only after the wizard process has finished.
     */
    override fun launchSetupWizard_R5oYZt4(channelId: ChannelId, toolId: ToolId): Job = coroutineScope.launch {
        launchTool_dSwq_qA(channelId, toolId, wait = true, runAs = RunAsMode.RunAsUser).join()
        toolStateManager.refresh_R5oYZt4(channelId)
    }

    override fun launchTool_dSwq_qA(
        channelId: ChannelId,
        toolId: ToolId,
        wait: Boolean,
        runAs: RunAsMode?,
        runInSplitMode: Boolean?
    ): Deferred<Unit> = toolLaunchManager.launchTool_RkwD8wM(
        channelId = channelId,
        toolId = toolId,
        waitForInstallationToLaunch = wait,
        runAs = runAs,
        runInSplitMode = runInSplitMode
    )

    override fun launchTool(executable: Path, arguments: List<String>, runAsMode: RunAsMode): Deferred<Unit> =
        toolLaunchManager.launchTool(executable, arguments, runAsMode)

    override fun shutdownTool_R5oYZt4(channelId: ChannelId, force: Boolean) {
        coroutineScope.launch {
            // If no process is found for the channel, nothing happens.
            toolProcessManager.findByChannelId_R5oYZt4(channelId)?.shutdown(force)
        }
    }

    /**
     * The dialog runs in the caller's UI scope, not in this view model's scope, so its work ends
     * when that scope is cancelled.
     */
    override fun uninstall_R5oYZt4(channelId: ChannelId, uiCoroutineScope: CoroutineScope): UninstallToolDialogViewModel =
        UninstallToolDialogViewModelImpl(
            channelId = channelId,
            toolStateManager = toolStateManager,
            toolProcessManager = toolProcessManager,
            coroutineScope = uiCoroutineScope
        )

    /**
     * Same as uninstall: the dialog view model is tied to the given UI scope.
     */
    override fun stopProcessesToUpdate_R5oYZt4(
        channelId: ChannelId,
        uiCoroutineScope: CoroutineScope
    ): ContinueUpdateDialogViewModel =
        ContinueUpdateDialogViewModelImpl(
            channelId = channelId,
            toolStateManager = toolStateManager,
            toolProcessManager = toolProcessManager,
            coroutineScope = uiCoroutineScope
        )

    override fun cancel_CH08qv8(channelId: ChannelId) {
        coroutineScope.launch {
            // Launching is allowed again before the cancel call, so it stays allowed even if
            // cancelling throws.
            launchRestrictionManager.allowLaunch_R5oYZt4(channelId)
            toolStateManager.cancelInstallOrUpdate_R5oYZt4(channelId)
        }
    }

    override fun skipUpdate_R5oYZt4(channelId: ChannelId, buildNumber: BuildNumber) {
        coroutineScope.launch {
            toolStateManager.skipUpdate_KCT93BI(channelId, buildNumber)
        }
    }

    override fun updateToSkipped_CH08qv8(channelId: ChannelId) {
        coroutineScope.launch {
            if (toolInstallationDialog.showDialog(toolStateManager.canUpdateToSkipped_R5oYZt4(channelId))) {
                toolStateManager.updateToSkipped_R5oYZt4(channelId)
            }
        }
    }

    override fun downgrade_CH08qv8(channelId: ChannelId) {
        coroutineScope.launch {
            if (toolInstallationDialog.showDialog(toolStateManager.canDowngrade_R5oYZt4(channelId))) {
                toolStateManager.downgrade_R5oYZt4(channelId)
            }
        }
    }

    override fun revealed(toolId: ToolId) {
        coroutineScope.launch {
            toolStateManager.revealed(toolId)
        }
    }

    override fun reorderTools(fromIndex: Int, toIndex: Int) {
        coroutineScope.launch {
            toolStateManager.reorderTools(fromIndex, toIndex)
        }
    }

    override fun showLogs_CH08qv8(channelId: ChannelId) {
        coroutineScope.launch {
            // A channel with no installed tool returns quietly, with no snackbar.
            val tool = toolStateManager.getInstalledTool_R5oYZt4(channelId).value ?: return@launch

            // A found log path is opened and ends the coroutine; only when no logs exist is the
            // not-found snackbar shown.
            toolSettingsManager.getLogs_R5oYZt4(channelId)?.let {
                osIntegrationManager.openPath(it)
                return@launch
            }

            snackbarManager.showSnackbar(snackbarManager.toolLogsNotFound(tool.toolName))
        }
    }

    override fun restart_CH08qv8(channelId: ChannelId) {
        coroutineScope.launch {
            // An error is shown only for a Failure result; any other result is silent.
            if (toolRestartHelper.restart_R5oYZt4(channelId) is ToolRestartHelper.RestartResult.Failure) {
                notifyError(
                    ToolError.RestartFailed(
                        toolStateManager.getInstalledTool_R5oYZt4(channelId).value?.toolName ?: ""
                    )
                )
            }
        }
    }

    /**
     * The snackbar is shown in its own coroutine, so the caller does not wait for it, and the text
     * uses the i18n value current when that coroutine runs.
     */
    private fun notifyError(error: EnvironmentError) {
        coroutineScope.launch {
            snackbarManager.showSnackbar(snackbarManager.inAppNotification(localize(error.localized, i18n.value)))
        }
    }


    /**
     * Pairs the disable-until time with the disabled build for one channel; either may be null.
     */
    data class DisabledTool(
        val disabledUntil: Instant?,
        val disabledForVersion: BuildNumber?
    )

}
