/*
 * Builds the tool list screen's state and carries out the user's actions on tools. The installed
 * and available flows each wait for a few sources fetched concurrently, then merge them with i18n,
 * settings, licensing and environment flows into display states that are rebuilt whenever an input
 * changes. Every action method starts a coroutine on the injected coroutineScope and hands the
 * work to the tool state, launch or process manager. Several actions ask toolInstallationDialog
 * for confirmation first. Install errors that are non-fatal EnvironmentErrors appear as a
 * snackbar, and any other error is rethrown.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.tools.model.licensing.SalesCode
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolViewState
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import name.kropp.kotlinx.gettext.I18n
import okio.Path

/**
 * The initInstalledToolsList and initAvailable parameters are passed to createFromSuspending as
 * the starting values of installed and available. The connectedToTbe flow is read only by
 * available. The coroutineScope and i18n parameters are shared by the flows and by every action.
 */
internal class ToolsListViewModelImpl(
    override val isRemote: Boolean,
    private val toolStateManager: ToolStateManager,
    connectedToTbe: StateFlow<Boolean>,
    private val toolSettingsManager: ToolSettingsManager,
    private val toolProcessManager: ToolProcessManager,
    private val toolLaunchManager: ToolLaunchManager,
    private val osIntegrationManager: OSIntegrationManager,
    override val snackbarManager: SnackbarManager,
    private val settingsManager: SettingsManager,
    private val environmentDescriptorManager: EnvironmentDescriptorManager,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    private val launchRestrictionManager: LaunchRestrictionManager,
    private val toolInstallationDialog: ToolInstallationDialog,
    private val licenseInfoProvider: LicenseInfoProvider,
    override val i18n: StateFlow<I18n>,
    override val coroutineScope: CoroutineScope,
    initInstalledToolsList: DisplayedInstalledTools = DisplayedInstalledTools.StillLoading,
    initAvailable: DisplayedAvailable = DisplayedAvailable.StillLoading
) : ToolsListViewModel {

    /**
     * Maps the internal enableLicenseUI setting, so it follows every settings change.
     */
    override val licenseUIEnabled: StateFlow<Boolean> = settingsManager.settings.mapState { it.internal.enableLicenseUI }

    /**
     * Exposes the launch manager's flow directly, with no copy or mapping.
     */
    override val currentlyOpening: StateFlow<Set<ChannelId>> = toolLaunchManager.currentlyOpening

    /**
     * The block awaits all four async lookups before it calls combineStates, so no tool list is
     * built until every source has arrived.
     */
    override val installed: StateFlow<DisplayedInstalledTools> = createFromSuspending(coroutineScope, initInstalledToolsList) {
        // Each async starts right away, so the four lookups run concurrently instead of one after
        // another.
        val orderedTools = coroutineScope.async { toolStateManager.orderedTools }
        val compactSettings =
            coroutineScope.async { toolSettingsManager.getCompactSettings() }
        val statuses = coroutineScope.async { toolProcessManager.statuses }

        // This gives null when there is no descriptor or when canUninstallTools is null. Null is
        // treated below as permission to uninstall.
        val descriptor =
            coroutineScope.async { environmentDescriptorManager.getEnvironmentDescriptor().mapState { it?.canUninstallTools } }

        // Rebuilds the whole installed list from the latest value of all eight sources whenever
        // any of them changes.
        combineStates(
            i18n,
            orderedTools.await(),
            compactSettings.await(),
            statuses.await(),
            descriptor.await(),
            settingsManager.settings.mapState { it.advanced.showInstalledBuild },
            launchRestrictionManager.isLaunchProhibited(),
            licenseInfoProvider.getLicenseCollection(),
        ) {
            // These parameters follow the order of the flows above: model is the ordered tools,
            // settings the compact settings, status the process statuses, and uninstallAllowed the
            // descriptor flag.
            i18nValue,
            model,
            settings,
            status,
            uninstallAllowed,
            showInstalledBuild, isLaunchProhibited,
            licenseCollection ->
            val isUninstallationAllowed = uninstallAllowed == true || uninstallAllowed == null
            // Uninstalling is blocked only by an explicit false. For example, with no environment
            // descriptor, uninstallAllowed is null and isUninstallationAllowed is true.
            DisplayedInstalledTools.Tools(
                model.mapNotNull { (channelId, tool) ->
                    if (tool.state is ToolDescription.Companion.State.Terminal) return@mapNotNull null
                    val toolSettings = settings[channelId] ?: return@mapNotNull null

                    val isToolbox = channelId == WellKnownChannelId.toolbox
                    // A channel with no status entry becomes UNKNOWN, so applicationIsRunning is
                    // false for it.
                    val toolStatus = status[channelId] ?: ToolStatus.UNKNOWN

                    val changeOptions = tool.changeOptions

                    val changeOptionsStatus = changeOptions.status
                    // Only the offered update carries failedUpdate. The skipped and downgrade
                    // items below pass null.
                    val update = changeOptions.update?.let {
                        InstalledToolViewState.UpdateItem.from(
                            item = it,
                            changeOptionsStatus = changeOptionsStatus,
                            failedUpdate = changeOptions.failedUpdate
                        )
                    }
                    val isIdle = tool.state is ToolDescription.Companion.State.Idle
                    // Updating needs an Idle tool whose change options are ready to apply.
                    // Skipping also works while an update is pending.
                    val canBeUpdated = isIdle && changeOptions.isReadyToApply()
                    val canUpdateBeSkipped =
                        isIdle || tool.state is ToolDescription.Companion.State.UpdatePending
                    // A run-as choice is offered only for local tools on Windows, and the tool's
                    // runAsMode picks the default. A remote tool on Windows gets UserOnly.
                    val runAsModes =
                        if (!isRemote && OS.isWindows()) if (tool.runAsMode == RunAsMode.RunAsAdministrator) InstalledToolViewState.RunAsModes.AdminByDefault else InstalledToolViewState.RunAsModes.UserByDefault
                        else InstalledToolViewState.RunAsModes.UserOnly

                    // An enterprise restriction only disables the tool once its deadline has passed
                    val (isAvailable, notice) = tool.enterprise?.let {
                        // Before expiry the tool stays enabled and shows a Warning with the
                        // deadline. After expiry isAvailable is false and an Error notice appears.
                        // With no enterprise data the result is (true, null). The deadline is
                        // shown in the system default time zone.
                        val allowed = !it.isExpired
                        allowed to if (allowed) InstalledToolViewState.Notice(
                            InstalledToolViewState.Notice.Level.Warning,
                            i18nValue.tr(
                                "This IDE version is not allowed in your organization. Update it by {{date}}.",
                                "date" to trd(i18nValue, it.deadline.toLocalDateTime(TimeZone.currentSystemDefault()))
                            ),
                            it.description
                        ) else InstalledToolViewState.Notice(
                            InstalledToolViewState.Notice.Level.Error,
                            i18nValue.tr(
                                "This IDE version is not allowed in your organization since {{date}}",
                                "date" to trd(i18nValue, it.deadline.toLocalDateTime(TimeZone.currentSystemDefault()))
                            ),
                            it.description
                        )
                    } ?: (true to null)

                    // The version text gains ". " plus any additional version info. The what's new
                    // panel appears only when the update has whatsNew text and its version name
                    // and build number both differ from the installed ones.
                    val viewState = InstalledToolViewState.ToolDescriptionViewState(
                        descriptionContentMode = tool.toContentMode(i18n),
                        descriptionBuild = tool.release().getFormattedBuild { i18nValue.tr(it) },
                        descriptionVersion = tool.release().getFormattedVersion(showInstalledBuild) + (tool.getAdditionalVersionInfo(i18n.value)?.let { ". $it" } ?: ""),
                        notice = notice,
                        whatsNewInToolViewState = update?.takeIf { update -> update.whatsNew != null && tool.versionName != update.distributionId.versionName && tool.buildNumber != update.distributionId.buildNumber }?.let { item ->
                            InstalledToolViewState.WhatsNewInToolViewState(
                                tool.toolId,
                                tool.toolNameWithoutVersion(toolSettings),
                                channelId,
                                tool.versionName,
                                tool.buildNumber,
                                item
                            )
                        },
                        status = tool.counterpartStatus.toLocalCounterpartStatus()
                    )

                    // For the Toolbox channel, uninstall, configure, launch and other versions are
                    // all turned off. runInSplitMode is null for remote view models.
                    // isBeingConfiguredByEnterprise is false when the channel has no prohibition
                    // entry. The license shown is the best match for the tool id and optional
                    // sales code.
                    InstalledToolViewState(
                        toolId = tool.toolId,
                        channelId = channelId,
                        displayName = tool.toolNameWithoutVersion(toolSettings),
                        version = tool.versionName,
                        build = tool.buildNumber,
                        vendor = tool.vendor,
                        iconPath = tool.icon,
                        canBeUpdated = canBeUpdated,
                        canUpdateBeSkipped = canUpdateBeSkipped,
                        update = update,
                        skipToUpdate = changeOptions.skippedUpdate?.let {
                            InstalledToolViewState.UpdateItem.from(
                                item = it,
                                changeOptionsStatus = changeOptionsStatus,
                                failedUpdate = null
                            )
                        },
                        downgrade = changeOptions.downgrade?.let {
                            InstalledToolViewState.UpdateItem.from(
                                item = it,
                                changeOptionsStatus = changeOptionsStatus,
                                failedUpdate = null
                            )
                        },
                        state = viewState,
                        isIdle = isIdle,
                        isInstalled = tool.state.isInstalled(),
                        isEnabled = isAvailable,
                        hasWhatsNew = tool.whatsNewAvailable,
                        hasReSharperPlugin = tool.reSharper != null,
                        applicationStatus = toolStatus,
                        applicationIsRunning = toolStatus == ToolStatus.RUNNING,
                        availableRunAsModes = runAsModes,
                        runInSplitMode = if (!isRemote) toolSettings.runInSplitMode else null,
                        childTools = tool.childTools?.map {
                            // Child tools share the parent's enterprise availability and default
                            // run-as mode. A null childTools list becomes an empty list.
                            InstalledToolViewState.ChildTool(
                                name = it.title,
                                iconPath = it.icon,
                                isEnabled = isAvailable,
                                executablePath = it.executable,
                                arguments = it.arguments,
                                defaultRunAsMode = runAsModes.default
                            )
                        }.orEmpty(),
                        otherVersionsAreAvailable = tool.otherVersionsAreAvailable && !isToolbox,
                        canBeUninstalled = isUninstallationAllowed && !isToolbox,
                        configurable = !isToolbox,
                        isLaunchable = !isToolbox && tool.state.isLaunchable(),
                        licenseInformation = licenseCollection.filter(tool.toolId, tool.salesCode?.let { SalesCode(it) }).best(),
                        isBeingConfiguredByEnterprise = isLaunchProhibited[channelId]?.contains(LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE)
                            ?: false
                    )
                }
            )
        }
    }

    /**
     * Decision order: a prohibited install comes first, then waiting for TBE, then an empty list
     * as still loading, and only after that the tool list.
     */
    override val available: StateFlow<DisplayedAvailable> = createFromSuspending(coroutineScope, initAvailable) {
        val availableToolsList = coroutineScope.async { toolStateManager.activeAvailableToolsList }

        val environmentDescriptor = coroutineScope.async { environmentDescriptorManager.getEnvironmentDescriptor().mapState { it.canInstallTools } }

        combineStates(
            i18n,
            availableToolsList.await(),
            connectedToTbe,
            environmentDescriptor.await(),
            licenseInfoProvider.getLicenseCollection(),
        ) { i18n, availableTools, connectedToTbe, installationAllowed, licenseCollection ->
            if (!installationAllowed) return@combineStates DisplayedAvailable.InstallationProhibited
            // A list that did not come from TBE is held back while connected. For example, fromTbe
            // false with connectedToTbe true gives WaitingForTbe, even if the list has items.
            if (!availableTools.fromTbe && connectedToTbe) return@combineStates DisplayedAvailable.WaitingForTbe
            val availableItems = availableTools.tools
            // An empty catalog is shown as loading, never as an empty list.
            if (availableItems.isEmpty()) return@combineStates DisplayedAvailable.StillLoading
            // Descriptions are translated with the i18n value of this emission. The distributionId
            // always points at the latest stable version and build.
            DisplayedAvailable.Tools(
                availableItems.map { item ->
                    AvailableToolViewState(
                        toolId = item.id,
                        name = item.name,
                        description = i18n.tr(item.description),
                        vendor = item.vendor,
                        iconPath = item.icon,
                        version = item.latestStableVersionName,
                        build = item.latestStableBuild,
                        freshnessPeriod = item.freshnessPeriod,
                        licenseInformation = licenseCollection.filter(item.id, item.salesCode?.let { SalesCode(it) }).best(),
                        languages = item.languages,
                        htmlDescription = item.htmlDescription?.let { i18n.tr(it) },
                        distributionId = DistributionId(
                            productCode = item.id,
                            versionName = item.latestStableVersionName,
                            build = item.latestStableBuild
                        )
                    )
                },
                connectedToTbe
            )
        }
    }

    /**
     * If no available build exists, the method returns without any message. The license agreement
     * is asked for only after the dialog returns true, because && stops early, and the tool is
     * installed only when both succeed.
     */
    override fun install(toolId: ToolId, toolName: String, stableVersionName: String, latestBuildNumber: BuildNumber) {
        coroutineScope.launch {
            val availableToolBuild = toolStateManager.getAvailableToolBuild(toolId, stableVersionName, latestBuildNumber)
                .value ?: return@launch

            // Only the dialog, agreement and install steps are guarded. An error from
            // getAvailableToolBuild is not caught here.
            try {
                if (toolInstallationDialog.showDialog(toolStateManager.canInstall(toolId, stableVersionName, latestBuildNumber)) && uiLicenseAgreementManager.acceptLicenseAgreement(
                        toolName,
                        availableToolBuild.licenseAgreement
                    )
                ) {
                    toolStateManager.install(toolId, stableVersionName, latestBuildNumber)
                }
            } catch (e: Throwable) {
                // Errors that are not EnvironmentErrors, and fatal EnvironmentErrors, are rethrown
                // into the launched coroutine. Only a non-fatal EnvironmentError becomes a
                // snackbar.
                when {
                    e !is EnvironmentError -> throw e
                    e.isFatal() -> throw e
                    else -> notifyError(e)
                }
            }
        }
    }

    /**
     * Uses the same error policy as install but shows no confirmation dialog.
     */
    override fun installLocalCounterpart(channelId: ChannelId) {
        coroutineScope.launch {
            try {
                toolStateManager.installLocalCounterpart(channelId)
            } catch (e: Throwable) {
                when {
                    e !is EnvironmentError -> throw e
                    e.isFatal() -> throw e
                    else -> notifyError(e)
                }
            }
        }
    }


    /**
     * The update starts only after the dialog confirms the result of canUpdate. Errors are not
     * caught here.
     */
    override fun updateApplication(channelId: ChannelId) {
        coroutineScope.launch {
            if (toolInstallationDialog.showDialog(toolStateManager.canUpdate(channelId))) {
                toolStateManager.update(channelId)
            }
        }
    }

    /**
     * Runs with no dialog and no error handling.
     */
    override fun updateAll() {
        coroutineScope.launch { toolStateManager.updateAll() }
    }

    /**
     * Always launches as user and waits for the tool. It refreshes the channel only after the
     * launch Deferred completes, and returns the Job so callers can wait for the refresh as well.
     */
    override fun launchSetupWizard(channelId: ChannelId, toolId: ToolId): Job = coroutineScope.launch {
        launchTool(
            channelId = channelId,
            toolId = toolId,
            wait = true,
            runAs = RunAsMode.RunAsUser
        ).join()
        toolStateManager.refresh(channelId)
    }

    /**
     * Forwards to the launch manager and returns its Deferred without waiting.
     */
    override fun launchTool(channelId: ChannelId, toolId: ToolId, wait: Boolean, runAs: RunAsMode?, runInSplitMode: Boolean?): Deferred<Unit> =
        toolLaunchManager.launchTool(channelId, toolId, wait = wait, runAs = runAs, runInSplitMode = runInSplitMode)

    override fun launchTool(executable: Path, arguments: List<String>, runAsMode: RunAsMode): Deferred<Unit> =
        toolLaunchManager.launchTool(executable, arguments, runAsMode)

    /**
     * Does nothing if no process is found for the channel.
     */
    override fun shutdownTool(channelId: ChannelId, force: Boolean) {
        coroutineScope.launch {
            toolProcessManager.findByChannelId(channelId)?.shutdown(force)
        }
    }

    /**
     * Suspends the caller rather than launching a coroutine, so the result comes back directly.
     */
    override suspend fun canUninstall(channelId: ChannelId): UninstallResult = toolStateManager.canUninstall(channelId)

    override fun uninstall(channelId: ChannelId) {
        coroutineScope.launch { toolStateManager.uninstall(channelId) }
    }

    /**
     * The launch restriction is lifted before the install or update is cancelled, so a tool held
     * by an enterprise configuration is not left blocked.
     */
    override fun cancel(channelId: ChannelId) {
        coroutineScope.launch {
            launchRestrictionManager.allowLaunch(channelId)
            toolStateManager.cancelInstallOrUpdate(channelId)
        }
    }

    /**
     * The build number tells the tool state manager which update to skip.
     */
    override fun skipUpdate(channelId: ChannelId, buildNumber: BuildNumber) {
        coroutineScope.launch { toolStateManager.skipUpdate(channelId, buildNumber) }
    }

    /**
     * Uses the same confirm-then-act pattern as updateApplication, with canUpdateToSkipped
     * deciding what the dialog shows.
     */
    override fun updateToSkipped(channelId: ChannelId) {
        coroutineScope.launch {
            if (toolInstallationDialog.showDialog(toolStateManager.canUpdateToSkipped(channelId))) {
                toolStateManager.updateToSkipped(channelId)
            }
        }
    }

    /**
     * The downgrade runs only if the dialog confirms the canDowngrade result.
     */
    override fun downgrade(channelId: ChannelId) {
        coroutineScope.launch {
            if (toolInstallationDialog.showDialog(toolStateManager.canDowngrade(channelId))) {
                toolStateManager.downgrade(channelId)
            }
        }
    }

    override fun revealed(toolId: ToolId) {
        coroutineScope.launch { toolStateManager.revealed(toolId) }
    }

    /**
     * Both indices are passed as given, with no range check here.
     */
    override fun reorderTools(fromIndex: Int, toIndex: Int) {
        coroutineScope.launch { toolStateManager.reorderTools(fromIndex, toIndex) }
    }

    /**
     * A channel with no installed tool is ignored. If no log path is found, a snackbar names the
     * tool instead of opening a path.
     */
    override fun showLogs(channelId: ChannelId) {
        coroutineScope.launch {
            val tool = toolStateManager.getInstalledTool(channelId).value ?: return@launch
            toolSettingsManager.getLogs(channelId)?.let { osIntegrationManager.openPath(it) } ?: run {
                snackbarManager.showSnackbar(
                    snackbarManager.toolLogsNotFound(
                        tool.toolName
                    )
                )
            }
        }
    }

    /**
     * Shows the snackbar in its own coroutine, using the error text localized with the current
     * i18n value.
     */
    private fun notifyError(error: EnvironmentError) {
        coroutineScope.launch {
            snackbarManager.showSnackbar(snackbarManager.inAppNotification(error.localized.localize(i18n.value)))
        }
    }
}
