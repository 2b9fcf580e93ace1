/*
 * Backs the settings page of one installed tool, identified by channelId, in two directions. The
 * companion's create builds one StateFlow by combining the exported VM options storage,
 * translations, the tool description, the advanced IDE directory flag, terminal settings and the
 * merged per-tool and enterprise settings. Each emission is mapped into an
 * InstalledToolMetaViewState and held in the supplied scope. User actions go the other way: most
 * handlers launch a coroutine in that same scope that writes one value through ToolSettingsManager
 * or ToolStateManager, and the result comes back through the state flow rather than a return
 * value. File and log operations run on the IO dispatcher, and missing files are reported with
 * snackbars.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.TerminalLaunchTarget
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.CommandLineTool
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.toIDEDirectories
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.mapNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * View model for one installed tool's settings page. Every action is keyed by channelId, and the
 * same coroutineScope both shares state and runs the launched writes, so both stop together when
 * that scope is cancelled. terminalSettings is null unless create found a command line tool, and
 * the terminal handlers then do nothing.
 */
class InstalledToolMetaViewModelImpl(
    private val channelId: String,
    override val state: StateFlow<InstalledToolMetaViewState?>,
    private val toolStateManager: ToolStateManager,
    private val toolProcessManager: ToolProcessManager,
    private val toolSettingsManager: ToolSettingsManager,
    private val environmentDescriptorManager: EnvironmentDescriptorManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val snackbarManager: SnackbarManager,
    private val toolInstallationDialog: ToolInstallationDialog,
    private val terminalSettings: SettingsViewModel.Terminal?,
    private val i18n: StateFlow<I18n>,
    private val coroutineScope: CoroutineScope
) : InstalledToolMetaViewModel {

    companion object {

        /**
         * Decides once whether the tool is a command line tool, creates terminal settings only in
         * that case, and builds the state flow before constructing the view model. It suspends
         * until createState has its first value, so the returned view model's state already holds
         * a built view state.
         */
        suspend fun create(
            channelId: String,
            toolStateManager: ToolStateManager,
            toolProcessManager: ToolProcessManager,
            toolSettingsManager: ToolSettingsManager,
            enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
            environmentDescriptorManager: EnvironmentDescriptorManager,
            osIntegrationManager: OSIntegrationManager,
            snackbarManager: SnackbarManager,
            toolInstallationDialog: ToolInstallationDialog,
            applicationInfoService: ApplicationInfoService,
            terminalSettingsFactory: CoroutineScope.() -> SettingsViewModel.Terminal,
            advancedIDEDirectoryManagementEnabledFlow: StateFlow<Boolean>,
            i18n: StateFlow<I18n>,
            coroutineScope: CoroutineScope,
        ): InstalledToolMetaViewModel {

            // The installed tool is a StateFlow; only its current value is read here for the
            // command line check, so the decision is fixed for the life of this view model.
            val tool = toolStateManager.getInstalledTool(channelId)
            // Comparing with == true turns a missing tool or tool id into false. If tool.value is
            // null at creation, the let yields null, null == true is false, and no terminal
            // settings are created.
            val isCommandLineTool = tool.value?.toolId?.let { applicationInfoService.hasTag(it, CommandLineTool) } == true
            // terminal settings are only needed for command line tools
            val terminalSettings = if (isCommandLineTool) terminalSettingsFactory(coroutineScope) else null
            // The same coroutineScope is passed to the state builder and to the view model, so the
            // shared state and the launched setting writes live and die together.
            return InstalledToolMetaViewModelImpl(
                channelId = channelId,
                state = createState(
                    channelId = channelId,
                    installedTool = tool,
                    terminalState = terminalSettings?.state ?: MutableStateFlow(null),
                    isCommandLineTool = isCommandLineTool,
                    toolStateManager = toolStateManager,
                    toolSettingsManager = toolSettingsManager,
                    enterpriseToolboxSettingsProvider = enterpriseToolboxSettingsProvider,
                    i18n = i18n,
                    environmentDescriptorManager = environmentDescriptorManager,
                    advancedIDEDirectoryManagementEnabledFlow = advancedIDEDirectoryManagementEnabledFlow,
                    viewModelScope = coroutineScope
                ),
                toolStateManager = toolStateManager,
                toolProcessManager = toolProcessManager,
                toolSettingsManager = toolSettingsManager,
                environmentDescriptorManager = environmentDescriptorManager,
                osIntegrationManager = osIntegrationManager,
                snackbarManager = snackbarManager,
                toolInstallationDialog = toolInstallationDialog,
                terminalSettings = terminalSettings,
                i18n = i18n,
                coroutineScope = coroutineScope
            )
        }

        /**
         * The sharing runs in viewModelScope, not in the local coroutineScope block, so this
         * function returns once the suspending stateIn has its first value and the flow keeps
         * running afterwards. Because mapNotNull drops nulls, that first value is the first
         * emission where both i18n and the tool are present.
         */
        private suspend fun createState(
            channelId: String,
            installedTool: StateFlow<ToolDescription?>,
            terminalState: StateFlow<SettingsViewState.Terminal?>,
            isCommandLineTool: Boolean,
            toolStateManager: ToolStateManager,
            toolSettingsManager: ToolSettingsManager,
            enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
            i18n: StateFlow<I18n>,
            environmentDescriptorManager: EnvironmentDescriptorManager,
            advancedIDEDirectoryManagementEnabledFlow: StateFlow<Boolean>,
            viewModelScope: CoroutineScope,
        ): StateFlow<InstalledToolMetaViewState?> = coroutineScope {
            // The six sources are packed into a Sextuple so the next stage can destructure them by
            // position. The last source is itself a kotlinx combine of two flows, the tool's own
            // settings and the enterprise settings for EnvironmentVariable, so it yields a pair
            // only after both have produced a value.
            combine(
                environmentDescriptorManager.withEnvironmentDescriptor {
                    // Only the cached exported VM options are taken from the environment
                    // descriptor; their applicationStorage flow is the first combined source and
                    // later resolves the VM options file paths.
                    it.options.cachedExportedVMOptions
                }.applicationStorage,
                i18n,
                installedTool,
                advancedIDEDirectoryManagementEnabledFlow,
                terminalState,
                toolSettingsManager.installedToolSettingsFlow(channelId).combine(
                    enterpriseToolboxSettingsProvider.value.toolSettingsFlow(
                        channelId,
                        EnvironmentVariable::class.java
                    )
                ) { installedToolToolSettings, ltsWrapper ->
                    installedToolToolSettings to ltsWrapper
                }
            ) { cachedExportedVMOptions, i18n, tool, advancedIDEDirectoryManagementEnabled,
                terminalState, settings ->
                Sextuple(
                    a = cachedExportedVMOptions,
                    b = i18n,
                    c = tool,
                    d = advancedIDEDirectoryManagementEnabled,
                    e = terminalState,
                    f = settings
                )
            }.mapNotNull { (cachedExportedVMOptions, i18n, tool, advancedIDEDirectoryManagementEnabled,
                               terminalState, settings) ->
                if (i18n != null && tool != null) {
                    // activeTool supplies the IDE directories and the launch settings read below.
                    val activeTool = tool.activeTool
                    // settings.first is the tool's own stored settings; the IntelliJ section, the
                    // shell script name, run-as-administrator, custom command and shared sections
                    // are all read from it.
                    val installedTool = settings.first
                    // settings.second comes from the enterprise settings flow and may be null.
                    val ltsData = settings.second
                    // Both the legacy and the current VM options file paths are resolved for this
                    // channel and passed together to the IntelliJ settings view state.
                    val oldPropertiesFile = cachedExportedVMOptions.getLegacyVMOptionsFile(channelId)
                    val newPropertiesFile = cachedExportedVMOptions.getVMOptionsFile(channelId)
                    // Built once here because dataLocationText below reads its ideDirectories
                    // backup location.
                    val intellijSettings = installedTool.toIntelliJSettingsViewState(
                        i18n,
                        oldPropertiesFile,
                        newPropertiesFile,
                        activeTool.ideDirectories,
                        advancedIDEDirectoryManagementEnabled
                    )
                    // When the enterprise data is null, ltsSettings stays null and the view state
                    // carries no LTS section.
                    val ltsSettings = ltsData.takeIf { it != null }?.let { ltsData ->
                        InstalledToolSettingsViewState.LtsSettings(
                            settings = ltsData,
                            guidelinesUrl = tool.marketingData.guidelinesUrl
                        )
                    }
                    // toolId is always the channelId, not the tool's own id, so the view state
                    // matches the key every handler below writes with.
                    InstalledToolMetaViewState(
                        toolId = channelId,
                        title = i18n.tr("<strong>{{name}}</strong>", "name" to tool.displayName),
                        settings = InstalledToolSettingsViewState(
                            toolId = channelId,
                            name = tool.displayName,
                            onLaunchWithCustomCommandValueChangeFlow = toolSettingsManager.hasFlowSettingsForCapability(channelId, Capabilities.LaunchWithCustomCommand),
                            onLaunchWithCustomCommandValue = toolSettingsManager.getLaunchWithCustomCommandFlow(channelId).takeIf { it.value != null },
                            ltsSettings = ltsSettings,
                            launchWithCustomCommand = activeTool?.settings?.launchWithCustomCommand,
                            allowCustomLaunchParameters = tool.canLaunch,
                            allowRunAsAdministrator = tool.allowRunAsAdministrator,
                            defaultLaunchAsAdministrator = activeTool?.settings?.defaultLaunchAsAdministrator,
                            toolLaunchAsAdministrator = activeTool?.settings?.toolLaunchAsAdministrator,
                            tapHoldForMoreOptionsSettings = InstalledToolSettingsViewState.TapHoldForMoreOptionsSettings(
                                settings = installedTool,
                                guidelinesUrl = tool.marketingData.guidelinesUrl,
                            ),
                            shellScriptName = installedTool.shellScriptName,
                            runAsAdministrator = installedTool.runAsAdministrator == true,
                            customCommandText = settings.first.customCommand,
                            pathSelectText = i18n.tr(
                                "Set a custom path for {{tool}} launcher. It will be automatically added to <strong>PATH</strong>.",
                                "tool" to tool.displayName
                            ),
                            shellScriptText = i18n.tr("<strong>Quick launch</strong> allows you to {{tool}} projects in the system terminal.", "tool" to tool.displayName),
                            pathCustomizationSettingsText = i18n.tr("Location: <a href=\"{{url}}\">{{url}}</a>", "url" to activeTool.ideDirectories.backupLocation?.value.toString()),
                            defaultPathCustomizationSettingsText = installedTool.toolPathDefaultLaunchSettings?.let {
                                // The default launcher path section exists only when the stored
                                // settings have toolPathDefaultLaunchSettings; otherwise the field
                                // is null.
                                InstalledToolSettingsViewState.DefaultLauncherPathSettings(
                                    text = i18n.tr(
                                        "Set default path for {{tool}} launcher. It will be automatically added to <strong>PATH</strong>.",
                                        "tool" to tool.displayName,
                                    ),
                                    settings = it,
                                )
                            },
                            shared = InstalledToolSettingsViewState.SharedSettings(
                                settings = installedTool.shared,
                                guidelinesUrl = tool.marketingData.guidelinesUrl
                            ),
                            splitModeSettings = InstalledToolSettingsViewState.SharedFleetSettings(
                                runSplitMode = installedTool.runInSplitMode,
                                spacePrimary = installedTool.shared.isSpacePrimary,
                                guidelinesUrl = tool.marketingData.guidelinesUrl,
                            ),
                            defaultPathSettingsLabel = i18n.tr("Launcher"),
                            fleetSettings = installedTool.fleetSettings,
                            intelliJSettings = intellijSettings,
                            dataLocationText = i18n.tr("Configuration file path: <a href=\"{{url}}\">{{url}}</a>", "url" to intellijSettings.ideDirectories.backupLocation?.value.toString()),
                            spaceOnlyMode = tool.isSpace,
                            phpStormSettings = PhpStormSettings(
                                launchMode = PhpStormSettings.DEFAULT_LAUNCH_MODE
                            ),
                            isCommandLineTool = isCommandLineTool,
                            terminalState = terminalState
                        ),
                        footer = tool.convertToFooterInfo(
                            i18n = i18n,
                            displayGuidelinesUrl = tool.marketingData.guidelinesUrl,
                            showPendingUpdate = false,
                            closeAction = { },
                            openWhatsNew = { },
                            wrapper = ToolViewStateWrapper(
                                toolPropagator = toolStateManager,
                                wrapperCoroutineScope = viewModelScope,
                            )
                        ),
                        errorMessageAction = EntityError.ProductAction(
                            productAction = tool.maybeInaccessibleReason?.let {
                                // An error action is built only when the tool has
                                // maybeInaccessibleReason; then the action, its message and
                                // errorTitle all come from that reason, and without it all three
                                // are null.
                                ToolAction(
                                    actionDescriptor = it.actionDescriptor,
                                    isPrimary = false,
                                    actionId = it.id,
                                    displayName = it.label,
                                    running = false,
                                    availableActionDescription = it.description
                                )
                            },
                            message = tool.maybeInaccessibleReason?.subtitle
                        ).toActionDescription(
                            loadingProvider = ToolActionUiPropagator(
                                toolPropagator = toolStateManager,
                                wrapperCoroutineScope = viewModelScope,
                            )
                        ),
                        errorTitle = tool.maybeInaccessibleReason?.title
                    )
                } else {
                    // Returning null here does not emit null: mapNotNull drops this emission, so
                    // the state keeps its last full value until translations and the tool are both
                    // present again.
                    null
                }
            }.stateIn(viewModelScope)
        }
    }

    /**
     * Fire-and-forget: the handler returns before the write finishes, and the new value reaches
     * the UI only through the state flow.
     */
    override fun onInstallUpdatesAutomatically(value: Boolean) {
        coroutineScope.launch {
            toolSettingsManager.setAutoUpdate(channelId, value)
        }
    }

    /**
     * The option is passed on as an Int without checks here; which values are valid is up to
     * setUpdateToOption.
     */
    override fun onSelectedUpdateToOption(value: Int) {
        coroutineScope.launch {
            toolSettingsManager.setUpdateToOption(channelId, value)
        }
    }

    /**
     * A null value is passed on unchanged to setCustomName.
     */
    override fun onCustomNameChanged(value: String?) {
        coroutineScope.launch {
            toolSettingsManager.setCustomName(channelId, value)
        }
    }

    /**
     * Written through the settings manager; the page reads it back from
     * installedTool.runAsAdministrator, where a null counts as false.
     */
    override fun onRunAsAdministratorValueChanged(value: Boolean) {
        coroutineScope.launch {
            toolSettingsManager.setRunAsAdministrator(channelId, value)
        }
    }

    /**
     * Same launch-and-return pattern as the other setting handlers; the page reads it back from
     * runInSplitMode.
     */
    override fun onRunInSplitModeValueChanged(value: Boolean) {
        coroutineScope.launch {
            toolSettingsManager.setRunInSplitMode(channelId, value)
        }
    }

    /**
     * The name is passed on as typed, with no trimming or checks here.
     */
    override fun onShellScriptNameChanged(value: String) {
        coroutineScope.launch {
            toolSettingsManager.setShellLauncherName(channelId, value)
        }
    }

    /**
     * Does nothing when the tool is not a command line tool, since terminalSettings is then null.
     */
    override fun onTerminalTargetChange(target: TerminalLaunchTarget) {
        terminalSettings?.onTargetChange(target)
    }

    /**
     * Does nothing when terminalSettings is null, just like the terminal target handler.
     */
    override fun refreshTerminals() {
        terminalSettings?.refresh()
    }

    /**
     * Rebuilds ideDirectories from the chosen data location and sends the copy through the normal
     * IntelliJ settings path, so both entry points store the same three values.
     */
    override fun onDataLocationChanged(value: InstalledToolSettingsViewState.IntelliJSettings) {
        onIntellijSettingsChanged(value.copy(ideDirectories = value.dataLocation.toIDEDirectories()))
    }

    /**
     * Only useDefaultVmOptions, xmx and ideDirectories are written; any other field of the
     * IntelliJ settings value is ignored.
     */
    override fun onIntellijSettingsChanged(value: InstalledToolSettingsViewState.IntelliJSettings) {
        coroutineScope.launch {
            toolSettingsManager.setIntelliJSettings(
                channelId,
                value.useDefaultVmOptions,
                value.xmx,
                value.ideDirectories
            )
        }
    }

    /**
     * Same pattern: launch the write in the shared scope and return at once.
     */
    override fun onKeepUsingVersionToggle(value: Boolean) {
        coroutineScope.launch {
            toolSettingsManager.setKeepUsingVersionToggle(channelId, value)
        }
    }

    /**
     * Runs on the IO dispatcher and suspends until the editor call returns. Errors outside
     * VMOptionsError are not caught here and reach the caller.
     */
    override suspend fun openVmOptions() {
        withContext(Dispatchers.IO) {
            try {
                toolSettingsManager.editVmOptions(channelId)
            } catch (e: ToolSettingsManager.Companion.VMOptionsError) {
                // fatal errors are passed on instead of being reported
                if (e.isFatal()) throw e
                // Only the two cases below show a snackbar; other non-fatal VMOptionsError cases
                // are dropped without a message.
                when (e) {
                    is ToolSettingsManager.Companion.VMOptionsError.VMOptionsMissing -> {
                        // The message is translated with the current i18n value at the time of the
                        // error.
                        snackbarManager.showSnackbar(
                            snackbarManager.inAppNotification(
                                i18n.value.tr("VMOptions file not found")
                            )
                        )
                    }

                    is ToolSettingsManager.Companion.VMOptionsError.VMOptionsFileNotFound -> {
                        // Shows the path carried by the error, as text, in the message.
                        snackbarManager.showSnackbar(
                            snackbarManager.inAppNotification(
                                i18n.value.tr(
                                    "File {{path}} doesn't exist",
                                    "path" to e.path.toString()
                                )
                            )
                        )
                    }
                }
            }
        }
    }

    /**
     * Resets the settings for this channel only; the page's updated values come back through the
     * state flow.
     */
    override fun resetAllSettings() {
        coroutineScope.launch {
            toolSettingsManager.resetSettings(channelId)
        }
    }

    /**
     * The dialog is shown with the result of canUpdate and the update starts only when showDialog
     * returns true; a declined dialog leaves the tool unchanged.
     */
    override fun update() {
        coroutineScope.launch {
            if (toolInstallationDialog.showDialog(toolStateManager.canUpdate(channelId))) {
                toolStateManager.update(channelId)
            }
        }
    }

    /**
     * Cancels either an install or an update for this channel, whichever is running.
     */
    override fun cancelUpdate() {
        coroutineScope.launch {
            toolStateManager.cancelInstallOrUpdate(channelId)
        }
    }

    /**
     * The build number to skip is read from the current state's footer. If the state, the footer,
     * the what's new data, the update or its distribution id is null, the method returns without
     * launching anything.
     */
    override fun skipUpdate() {
        val update = state.value?.footer?.whatsNewInTool?.update?.distributionId?.buildNumber
            ?: return
        coroutineScope.launch {
            toolStateManager.skipUpdate(channelId, update)
        }
    }

    /**
     * Uses the channelId argument, which shadows the field, so the dialog may target a channel
     * other than this page's.
     */
    override fun uninstall(channelId: String): UninstallToolDialogViewModel = UninstallToolDialogViewModelImpl(
        channelId,
        toolStateManager,
        toolProcessManager,
        coroutineScope
    )

    /**
     * Reads the log collection policy from the environment descriptor on every call, so a policy
     * change is seen at the next call.
     */
    private suspend fun isLogCollectionAllowed() =
        environmentDescriptorManager.withEnvironmentDescriptor {
            it.tools.allowLogCollection
        }

    /**
     * When log collection is not allowed, answers false without checking the file system.
     */
    override suspend fun logFileExists(): Boolean = withContext(Dispatchers.IO) {
        if (!isLogCollectionAllowed()) return@withContext false

        toolSettingsManager.logsExist(channelId)
    }

    /**
     * Order: policy check, then open the logs directory if one is found, else a snackbar naming
     * the tool. Nothing is shown when collection is disabled.
     */
    override suspend fun showLogFiles() {
        withContext(Dispatchers.IO) {

            if (!isLogCollectionAllowed()) return@withContext

            // A null result means no logs directory was found, which leads to the snackbar path
            // below.
            val logsDir = toolSettingsManager.getLogs(channelId)
            if (logsDir != null) {
                osIntegrationManager.openPath(logsDir)
                return@withContext
            }

            // The snackbar uses the tool title from the current state; if the state is still null,
            // no message is shown.
            val state = state.value
            if (state != null) {
                val snackbar = snackbarManager.toolLogsNotFound(state.title)
                snackbarManager.showSnackbar(snackbar)
            }
        }
    }
}
