/*
 * Builds the live view state for one installed tool's detail screen and turns the screen's user
 * actions into calls on the tool state and settings managers. The companion's create first builds
 * a StateFlow in createState and then passes it, with the managers, to the constructor.
 * createState combines the translation flow with the available tools, the installed tool and its
 * settings, and maps each combination into settings, about and update-footer sections. The action
 * handlers never write the state themselves: setters and tool actions launch in the supplied scope
 * keyed by channelId, so any change reaches the screen only through the flows the state was built
 * from. The suspend methods run in that scope's context and report their outcome as a return value
 * or a snackbar.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.extensions.nullIfEmpty
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.toToolLink
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolAboutViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import name.kropp.kotlinx.gettext.I18n

import okio.Path.Companion.toPath

/**
 * The constructor takes an already built state flow, and the companion's create is the path that
 * builds one. Every action method targets the single channelId given here.
 */
internal class InstalledToolMetaViewModelImpl(
    private val channelId: ChannelId,
    state: StateFlow<InstalledToolMetaViewState>,
    private val toolStateManager: ToolStateManager,
    private val toolSettingsManager: ToolSettingsManager,
    private val environmentDescriptorManager: EnvironmentDescriptorManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val snackbarManager: SnackbarManager,
    private val i18n: StateFlow<I18n>,
    private val coroutineScope: CoroutineScope
) : InstalledToolMetaViewModel {

    /**
     * Exposed as received; skipUpdate and showLogFiles read its current value rather than querying
     * the managers.
     */
    override val state = state

    companion object {
        /**
         * The combine lambda runs again whenever the language, the available tools, the installed
         * tool or its settings emit. The check at its start fails with IllegalStateException if
         * the tool is missing, not installed, or has no settings. It also lets the rest of the
         * lambda treat installedToolModel and installedToolSettings as non-null.
         */
        private suspend fun createState(
            channelId: ChannelId,
            toolStateManager: ToolStateManager,
            toolSettingsManager: ToolSettingsManager,
            i18n: StateFlow<I18n>
        ): StateFlow<InstalledToolMetaViewState> {
            return i18n.combineStates(
                toolStateManager.getAvailableTools(),
                toolStateManager.getInstalledTool(channelId),
                toolSettingsManager.getSettings(channelId)
            ) { i18nValue, availableToolModel, installedToolModel, installedToolSettings ->
                check(installedToolModel?.isInstalled == true && installedToolSettings != null) {
                    "Tool in $channelId, $installedToolModel, $installedToolSettings is not installed yet"
                }
                val buildNumber = installedToolModel.buildNumber
                // The installed tool may be absent from the available list. In that case the
                // description is null, the version list is empty, names fall back to the toolId,
                // and hasUpdateInfo becomes false.
                val availableToolWithVersions = availableToolModel.tools[installedToolModel.toolId]
                val availableToolDescription = availableToolWithVersions?.tool
                val availableVersions = availableToolWithVersions?.versions ?: emptyList()

                // Searches the builds of every available version for the installed build number,
                // taking the first match or null. Only its whatsNew text is used, to decide
                // whether the about section shows what's new.
                val availableBuild = availableVersions.flatMap { it.builds }.firstOrNull {
                    it.id == buildNumber
                }
                // The available version whose name equals the installed version name, or null when
                // none does. Like availableBuild, it only feeds the about section's what's-new
                // condition.
                val stableVersion =
                    availableVersions.firstOrNull { it.version.name == installedToolModel.versionName }?.version
                // A null update means nothing is pending: the footer state becomes null and
                // showFooterButton is false, which also makes skipUpdate a no-op.
                val update = InstalledToolViewState.UpdateItem.from(installedToolModel)
                // Shared by the about section and the update footer
                val whatsNewInTool = InstalledToolViewState.WhatsNewInToolViewState(
                    productId = installedToolModel.toolId,
                    channelId = channelId,
                    toolName = availableToolDescription?.name ?: installedToolModel.toolId,
                    versionName = installedToolModel.versionName,
                    buildNumber = buildNumber,
                    update = update
                )

                // The title and the configuration section's toolName come from the same
                // toolNameWithoutVersion call, so both follow the custom name in the settings.
                InstalledToolMetaViewState(
                    channelId = channelId,
                    toolId = installedToolModel.toolId,
                    buildNumber = buildNumber,
                    title = installedToolModel.toolNameWithoutVersion(installedToolSettings),
                    settings = InstalledToolSettingsViewState(
                        channelId = channelId,
                        installLocation = installedToolSettings.run {
                            // The hint and the warning flag both depend only on the
                            // DirectoryIsNotWritable status, so they appear together or not at
                            // all.
                            InstalledToolSettingsViewState.InstallLocation(
                                fullPath = installLocation.fullPath.toString(),
                                displayPath = installLocation.displayPath,
                                hint = if (installedToolModel.changeOptions.status == ChangeOptions.Status.DirectoryIsNotWritable) {
                                    // The hint appears only when the install directory is not
                                    // writable. The warning flag follows the same condition.
                                    i18nValue.tr("The specified directory is not writable. Tool updates are disabled. [url]https://jb.gg/toolbox-app-tool-directory-permissions|Learn more[/url]")
                                } else {
                                    null
                                },
                                warning = installedToolModel.changeOptions.status == ChangeOptions.Status.DirectoryIsNotWritable
                            )
                        },
                        installUpdateAutomatically = installedToolSettings.run {
                            // The value and its lock flag are copied into the view type, so a
                            // locked setting still shows its current value.
                            LockableValue(
                                value = installUpdateAutomatically.value,
                                isLocked = installUpdateAutomatically.isLocked
                            )
                        },
                        updateToOptions = installedToolSettings.updateToOptions.map {
                            // The option text and description are translated with the current
                            // language on every recompute, so a language switch re-emits the list
                            // in the new language. order, warning and the selected option pass
                            // through unchanged.
                            InstalledToolSettingsViewState.UpdateOption(
                                order = it.order,
                                text = i18nValue.tr(it.text),
                                description = i18nValue.tr(it.description),
                                warning = it.warning
                            )
                        },
                        selectedUpdateToOption = installedToolSettings.selectedUpdateToOption,
                        keepUsingVersionToggle = installedToolSettings.keepUsingVersionToggle,
                        keepUsingVersionName = installedToolSettings.keepUsingVersionName,
                        configurationSection = installedToolSettings.run {
                            // runAsAdministrator has three outcomes. It is null when the tool
                            // reports no run mode, true only for RunAsAdministrator, and false for
                            // any other mode. The intelliJ block is null when the settings carry
                            // no IntelliJ options.
                            InstalledToolSettingsViewState.ConfigurationSection(
                                customName = customName,
                                runAsAdministrator = installedToolModel.runAsMode?.let { it == RunAsMode.RunAsAdministrator },
                                runInSplitMode = runInSplitMode,
                                intelliJ = intelliJOptions?.let {
                                    // A missing defaultXmx or dataLocation is shown as an empty
                                    // string. onIntellijSettingsChanged passes dataLocation
                                    // through nullIfEmpty before turning it into a path.
                                    // reasonForNoCustomVmOptions is localized with the current
                                    // language.
                                    InstalledToolSettingsViewState.IntelliJSettings(
                                        defaultSettingsLocation = it.defaultSettingsLocation,
                                        useDefaultVmOptions = it.useDefaultVmOptions,
                                        xmx = it.xmx,
                                        defaultXmx = it.defaultXmx ?: "",
                                        dataLocation = it.dataLocation?.toString() ?: "",
                                        reasonForNoCustomVmOptions = it.reasonForNoCustomVmOptions?.localize(i18nValue)
                                    )
                                },
                                toolName = installedToolModel.toolNameWithoutVersion(installedToolSettings),
                                shellScript = installedToolSettings.shellLauncher?.let {
                                    // Present only when the settings carry a shell launcher; it
                                    // holds the current and default script names.
                                    InstalledToolSettingsViewState.ShellScript(
                                        currentValue = it.name,
                                        defaultValue = it.defaultName
                                    )
                                }
                            )
                        },
                        isReadyToApply = installedToolModel.changeOptions.isReadyToApply,
                        isIdle = installedToolModel.state.isIdle
                    ),
                    about = InstalledToolAboutViewState(
                        toolId = installedToolModel.toolId,
                        channelId = channelId,
                        productName = availableToolDescription?.name ?: installedToolModel.toolId,
                        icon = installedToolModel.icon,
                        productVersion = installedToolModel.versionName,
                        productBuild = buildNumber,
                        links = availableToolDescription?.productOverview?.additionalLinks?.map {
                            // Each additional product link is converted with the tool id and
                            // current language. The result is an empty list when the description,
                            // its overview or its links are missing.
                            it.toToolLink(installedToolModel.toolId, i18nValue)
                        } ?: emptyList(),
                        hasUpdateInfo = availableVersions.isNotEmpty(),
                        whatsNewInTool = if (availableBuild?.whatsNew != null || stableVersion?.whatsNew != null) {
                            // The about section shows what's new only if the installed build or
                            // the matching version carries whatsNew text. Example: the build is
                            // found without whatsNew and no version name matches, so this is null,
                            // even if an update is pending.
                            whatsNewInTool
                        } else null
                    ),
                    updateFooterState = if (update != null) {
                        // Progress shows only while the tool is busy with something other than
                        // uninstalling or applying a configurator. For example, an Updating state
                        // gives true, and an idle state gives false. showFooterButton below is
                        // looser. It is true when an update exists and is either ready to apply or
                        // any non-idle, non-uninstalling state is active.
                        val showProgress = !installedToolModel.state.isIdle && !installedToolModel.state.isUninstalling &&
                            !installedToolModel.state.isApplyingConfigurator
                        // The footer always reuses the shared whatsNewInTool. Its what's-new
                        // button depends on the update's own whatsNew, not on the about section's
                        // condition.
                        ToolUpdateFooterViewState(
                            whatsNewInTool = whatsNewInTool,
                            progressViewState = InstallProgressViewState(
                                displayName = displayNameStateFlow(installedToolModel.state, i18nValue),
                                actionProgressViewModel = (installedToolModel.state as? ToolDescription.Companion.State.Updating)?.progressState?.let {
                                    // A progress view model exists only when the state is Updating
                                    // with a non-null progressState; in every other state it is
                                    // null.
                                    ActionProgressViewModelImpl(it, i18n)
                                }
                            ),
                            showProgress = showProgress,
                            showWhatsNew = update.whatsNew != null
                        )
                    } else null,
                    showFooterButton = update != null && (update.isReadyToApply ||
                        !installedToolModel.state.isIdle && !installedToolModel.state.isUninstalling)
                )
            }
        }

        /**
         * createState is awaited before the instance exists, so the view model never holds a
         * missing state.
         */
        suspend fun create(
            channelId: ChannelId,
            toolStateManager: ToolStateManager,
            toolSettingsManager: ToolSettingsManager,
            environmentDescriptorManager: EnvironmentDescriptorManager,
            osIntegrationManager: OSIntegrationManager,
            snackbarManager: SnackbarManager,
            i18n: StateFlow<I18n>,
            coroutineScope: CoroutineScope
        ): InstalledToolMetaViewModel {
            val state = createState(
                channelId = channelId,
                toolStateManager = toolStateManager,
                toolSettingsManager = toolSettingsManager,
                i18n = i18n
            )
            return InstalledToolMetaViewModelImpl(
                channelId,
                state,
                toolStateManager,
                toolSettingsManager,
                environmentDescriptorManager,
                osIntegrationManager,
                snackbarManager,
                i18n,
                coroutineScope
            )
        }
    }

    /**
     * Like the other setters below, this returns at once and forwards the value from a coroutine
     * in the supplied scope. No error handling is done here, and the new value becomes visible
     * once the settings flow emits it.
     */
    override fun onInstallUpdatesAutomatically(value: Boolean) {
        coroutineScope.launch {
            toolSettingsManager.setAutoUpdate(channelId, value)
        }
    }

    override fun onSelectedUpdateToOption(value: Int) {
        coroutineScope.launch {
            toolSettingsManager.setUpdateToOption(channelId, value)
        }
    }

    override fun onCustomNameChanged(value: String?) {
        coroutineScope.launch {
            toolSettingsManager.setCustomName(channelId, value)
        }
    }

    override fun onRunAsAdministratorValueChanged(value: Boolean) {
        coroutineScope.launch {
            toolSettingsManager.setRunAsAdministrator(channelId, value)
        }
    }

    override fun onRunInSplitModeValueChanged(value: Boolean) {
        coroutineScope.launch {
            toolSettingsManager.setRunInSplitMode(channelId, value)
        }
    }

    override fun onShellScriptNameChanged(value: String) {
        coroutineScope.launch {
            toolSettingsManager.setShellLauncherName(channelId, value)
        }
    }

    /**
     * Only useDefaultVmOptions, xmx and dataLocation are forwarded. The default fields and the
     * reason text in the view type are ignored.
     */
    override fun onIntellijSettingsChanged(value: InstalledToolSettingsViewState.IntelliJSettings) {
        coroutineScope.launch {
            toolSettingsManager.setIntelliJSettings(
                channelId = channelId,
                useDefaultVMOptions = value.useDefaultVmOptions,
                newXmx = value.xmx,
                dataLocation = value.dataLocation.nullIfEmpty?.toPath()
            )
        }
    }

    override fun onKeepUsingVersionToggle(value: Boolean) {
        coroutineScope.launch {
            toolSettingsManager.setKeepUsingVersionToggle(channelId, value)
        }
    }

    /**
     * Unlike the launched handlers, the caller suspends until the edit attempt finishes, and the
     * work runs in the scope's context.
     */
    override suspend fun openVmOptions() {
        withContext(coroutineScope.coroutineContext) {
            try {
                toolSettingsManager.editVmOptions(channelId)
            } catch (throwable: Throwable) {
                // Only non-fatal VMOptionsError subtypes are turned into snackbars. Every other
                // throwable, including fatal ones, is rethrown to the caller.
                if (!throwable.isFatal() && throwable is ToolSettingsManager.Companion.VMOptionsError)
                    when (throwable) {
                        is ToolSettingsManager.Companion.VMOptionsError.VMOptionsMissing ->
                            snackbarManager.showSnackbar(snackbarManager.inAppNotification(i18n.value.tr("VMOptions file not found")))

                        is ToolSettingsManager.Companion.VMOptionsError.VMOptionsFileNotFound -> {
                            // The snackbar names the missing file by inserting its path into the
                            // translated message.
                            snackbarManager.showSnackbar(
                                snackbarManager.inAppNotification(
                                    i18n.value.tr("File {{path}} doesn't exist", ("path" to throwable.path.toString()))
                                )
                            )
                        }
                    }
                else {
                    throw throwable
                }
            }
        }
    }

    override fun resetAllSettings() {
        coroutineScope.launch {
            toolSettingsManager.resetSettings(channelId)
        }
    }

    override fun update() {
        coroutineScope.launch {
            toolStateManager.update(channelId)
        }
    }

    override fun cancelUpdate() {
        coroutineScope.launch {
            toolStateManager.cancelInstallOrUpdate(channelId)
        }
    }

    /**
     * Reads the build to skip from the footer state instead of recomputing it.
     */
    override fun skipUpdate() {
        // The build to skip comes from the update footer's what's-new state, which is null when
        // no update is pending. In that case this returns without skipping.
        val buildNumber = state.value.updateFooterState?.whatsNewInTool?.update?.distributionId?.buildNumber ?: return

        // The build number is captured before launching, so a state change after this call does
        // not alter which build is skipped.
        coroutineScope.launch {
            toolStateManager.skipUpdate(channelId, buildNumber)
        }
    }

    /**
     * Delegates directly in the caller's context, without switching to the view model's scope.
     */
    override suspend fun canUninstall(): UninstallResult = toolStateManager.canUninstall(channelId)

    override fun uninstall() {
        coroutineScope.launch {
            toolStateManager.uninstall(channelId)
        }
    }

    /**
     * Reads the allowLogCollection flag from the environment descriptor and gates both log
     * methods.
     */
    private suspend fun isLogCollectionAllowed() = environmentDescriptorManager.withEnvironmentDescriptor { it.tools.allowLogCollection }

    override suspend fun logFileExists(): Boolean {
        return withContext(coroutineScope.coroutineContext) {
            // When log collection is not allowed, this reports no logs without asking the settings
            // manager.
            if (!isLogCollectionAllowed()) return@withContext false

            toolSettingsManager.logsExist(channelId)
        }
    }

    override suspend fun showLogFiles() {
        withContext(coroutineScope.coroutineContext) {
            // When log collection is not allowed, this returns silently, with no snackbar and no
            // folder opened.
            if (!isLogCollectionAllowed()) return@withContext

            val logsFolderPath = toolSettingsManager.getLogs(channelId)

            if (logsFolderPath != null) {
                osIntegrationManager.openPath(logsFolderPath)
            } else {
                // When the manager returns no logs folder, the snackbar names the tool by the
                // current title from the state.
                val snackbarInfo = snackbarManager.toolLogsNotFound(state.value.title)
                snackbarManager.showSnackbar(snackbarInfo)
            }
        }
    }
}
