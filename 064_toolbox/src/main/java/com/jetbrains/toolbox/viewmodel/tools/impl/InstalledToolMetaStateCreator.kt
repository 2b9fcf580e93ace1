/*
 * Builds a flow of the meta view state for one installed tool in one channel, or null when that
 * tool cannot be shown. Three loaders run concurrently in the caller's scope and are awaited
 * before anything is combined, so this function suspends until all of them finish. combineStates
 * then merges their results with the i18n, tool, environment, IDE-directory and terminal flows. On
 * every change, the lambda rebuilds the settings, about, what's-new and footer sections from the
 * latest values, with environment flags deciding which sections appear.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.getDataLocation
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolAboutViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.normalizeQualityOptions
import com.jetbrains.toolbox.viewmodel.toToolLink

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.StateFlow

import org.tinylog.kotlin.Logger

/**
 * Combines the installed tool, its settings and environment state into a single meta view state.
 */
internal suspend fun CoroutineScope.createInstalledToolMetaState(
    environmentDescriptorManager: EnvironmentDescriptorManager,
    i18n: StateFlow<I18n>,
    installedTool: StateFlow<ToolDescription>,
    advancedIDEDirectoryManagementEnabledFlow: StateFlow<Boolean>,
    terminalState: StateFlow<SettingsViewState.Terminal>,
    toolSettingsManager: ToolSettingsManager,
    channelId: ChannelId,
    enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
    toolStateManager: ToolStateManager,
    viewModelScope: CoroutineScope,
    isCommandLineTool: Boolean
): StateFlow<InstalledToolMetaViewState?> {
    // The three loads start together and are only awaited inside the combineStates call, so their
    // latency overlaps instead of adding up.
    val toolSettings = async { loadSettings(toolSettingsManager, channelId) }
    val enterpriseToolboxSettings = async { loadEnterpriseToolboxSettings(enterpriseToolboxSettingsProvider) }
    val whatsNew = async { loadWhatsNew(toolStateManager, channelId, viewModelScope) }
    val environmentEntityDescriptor = environmentDescriptorManager.environmentDescriptor
    // The lambda parameters match the flows by position, so reordering either list pairs values
    // with the wrong names or types. In the lambda, `it` is the tool description.
    return combineStates(
        i18n,
        installedTool,
        toolSettings.await(),
        enterpriseToolboxSettings.await(),
        environmentEntityDescriptor,
        advancedIDEDirectoryManagementEnabledFlow,
        whatsNew.await(),
        terminalState
    ) { i18nValue, it, toolSettings, enterpriseToolboxSettings, environmentEntityDescriptor, advancedIDEDirectoryManagementEnabled, whatsNew, terminal ->
        if (
            it == null || !it.isInstalled || toolSettings == null
        ) {
            // The result becomes null rather than failing, and this warning is logged again on
            // each recomputation while the tool stays missing or uninstalled.
            Logger.warn("Tool in channel=$channelId is not installed (toolState=$it, toolSetting=$toolSettings)")
            return@combineStates null
        }

        val buildNumber = it.buildNumber

        // `!= false` shows the update section unless the flag is explicitly false. For example, if
        // the descriptor is null, `null?.tools?.allowUpdate` is null, `null != false` is true, and
        // the metadata is built.
        val updateMetadata = if (environmentEntityDescriptor?.tools?.allowUpdate != false) {
            // Each settings option is mapped to a view option, with avoidBetterQualities becoming
            // isBuild. normalizeQualityOptions then returns the list and the chosen option as a
            // pair.
            val (availableUpdateOptions, selectedUpdateOption) = normalizeQualityOptions(toolSettings.updateToOptions.map { option ->
                InstalledToolSettingsViewState.UpdateOption(
                    order = option.order,
                    label = option.text,
                    description = option.description,
                    warning = option.warning,
                    isBuild = option.avoidBetterQualities
                )
            }, toolSettings.selectedUpdateToOption)

            // The auto-update toggle keeps its lock flag, and readiness to apply comes from the
            // tool's change options, not from the settings.
            InstalledToolSettingsViewState.UpdateMetadata(
                toolSettings.installUpdateAutomatically.let { update ->
                    LockableValue(
                        update.value,
                        update.isLocked
                    )
                },
                availableUpdateOptions,
                selectedUpdateOption,
                toolSettings.keepUsingVersionToggle,
                toolSettings.keepUsingVersionName,
                it.changeOptions.isReadyToApply
            )
        } else null

        // Same rule as for updates: a missing descriptor, tools section or flag still shows the
        // install location.
        val installLocation = if (environmentEntityDescriptor?.tools?.allowInstallation != false) {
            InstalledToolSettingsViewState.InstallLocation(
                fullPath = toolSettings.installLocation.fullPath.toString(),
                displayPath = toolSettings.installLocation.displayPath,
                warning = when (it.changeOptions.status) {
                    // Because `when` is used as an expression, these branches cover every status.
                    // Only the two directory-permission statuses produce a localized warning.
                    ChangeOptions.Status.DirectoryIsNotWritable -> i18nValue.tr("The specified directory is not writable. Tool updates are disabled. [url]https://jb.gg/toolbox-app-tool-directory-permissions|Learn more[/url]")
                    ChangeOptions.Status.DirectoryWritabilityUnverified -> i18nValue.tr("The system reports the specified directory as protected. Updates may fail. [url]https://jb.gg/toolbox-app-tool-directory-permissions|Learn more[/url]")
                    ChangeOptions.Status.Ok, ChangeOptions.Status.Postponed -> null
                },
                hasCustomPath = true
            )
        } else null

        // A null runAsMode leaves runAsAdministrator null rather than false. intelliJSettings is
        // null when the settings carry no IntelliJ options, and a missing default Xmx becomes an
        // empty string.
        val configurationSection = InstalledToolSettingsViewState.ConfigurationSection(
            customName = toolSettings.customName,
            runAsAdministrator = it.runAsMode?.let { mode -> mode == RunAsMode.RunAsAdministrator },
            installedInSplitMode = toolSettings.runInSplitMode,
            intelliJSettings = toolSettings.intelliJOptions?.let { options ->
                InstalledToolSettingsViewState.IntelliJSettings(
                    options.defaultSettingsLocation,
                    options.useDefaultVmOptions,
                    options.xmx,
                    options.defaultXmx ?: "",
                    options.ideDirectories.getDataLocation(),
                    options.ideDirectories,
                    options.reasonForNoCustomVmOptions?.let { it -> localize(it, i18nValue) },
                    warningMessage = if (it.isUnmanaged && enterpriseToolboxSettings?.allowUnmanagedIdeInstallation?.value == true) {
                        // This warning needs both an unmanaged tool and enterprise settings that
                        // explicitly allow unmanaged installs. Null enterprise settings give no
                        // warning.
                        i18nValue.tr("An unmanaged tool cannot share VM options with other tool instances")
                    } else {
                        null
                    },
                    advancedIntelliJVmOptionManagement = advancedIDEDirectoryManagementEnabled
                )
            },
            name = it.toolNameWithoutVersion(toolSettings),
            shellScript = toolSettings.shellLauncher?.let {
                // Inside this lambda, `it` is the shell launcher, not the tool description.
                InstalledToolSettingsViewState.ShellScript(it.name, it.defaultName)
            },
            terminal = terminal
        )

        // canUninstall needs both environment permission, where null counts as allowed, and tool
        // support. canChangeQuality is always false for command-line tools.
        val settings = InstalledToolSettingsViewState(
            channelId = channelId, updateMetadata = updateMetadata,
            installLocation = installLocation,
            isIdle = it.state.isIdle,
            configurationSection = configurationSection,
            canUninstall = (environmentEntityDescriptor?.tools?.allowUninstallation != false) && it.supportsUpdateAndUninstall,
            canChangeQuality = it.supportsUpdateAndUninstall && !isCommandLineTool
        )
        // A null update item means there is no pending update. That suppresses whatsNewInUpdate
        // and the footer and makes displayFooter false.
        val updateItem = InstalledToolViewState.UpdateItem.from(it)
        val updateNotes = updateItem?.whatsNew
        // Built only when the update carries notes. The last flag is true when the update's
        // version name equals the installed one.
        val whatsNewInUpdate = if (updateItem != null && updateNotes != null) {
            InstalledToolMetaViewState.WhatsNewInUpdate(
                updateNotes,
                updateItem.distributionId.versionName,
                updateItem.distributionId.buildNumber,
                updateItem.distributionId.versionName == it.versionName
            )
        } else null

        // This one instance serves both the about item and the footer.
        val whatsNewInTool = InstalledToolViewState.WhatsNewInToolViewState(
            it.toolId,
            it.toolName,
            channelId,
            it.versionName,
            buildNumber,
            updateItem
        )

        val aboutItem = InstalledToolAboutViewState(
            it.toolId,
            channelId,
            it.toolName,
            it.icon,
            it.versionName,
            buildNumber,
            it.additionalLinks.map { link ->
                link.toToolLink(it.toolId, i18nValue)
            },
            otherVersionsAreAvailable = it.otherVersionsAreAvailable,
            whatsNewViewState = if (it.whatsNewAvailable) {
                // Attached only when the tool reports what's-new content; the separate whatsNew
                // value from the loader is passed either way.
                whatsNewInTool
            } else null,
            whatsNew = whatsNew
        )

        // Example: the tool supports updates and has an update item that is not ready. While idle
        // the result is false; while updating, which is neither idle nor uninstalling, it is true.
        // A ready update shows the footer even when idle.
        val displayProgress = it.supportsUpdateAndUninstall &&
                (updateItem != null && (updateItem.isReadyToApply || (!it.state.isIdle && !it.state.isUninstalling)))
        // Unlike displayProgress, this also hides progress while a configurator is being applied,
        // and it ignores readiness.
        val showUpdateProgress = !it.state.isIdle && !it.state.isUninstalling && !it.state.isApplyingConfigurator
        val footer = if (updateItem != null) {
            // A progress view model exists only when the state is Updating and has a progress
            // state; otherwise it is null.
            ToolUpdateFooterViewState(
                whatsNewViewState = whatsNewInTool,
                installProgress = InstallProgressViewState(
                    displayNameStateFlow(it.state, i18nValue),
                    (it.state as? ToolDescription.State.Updating)?.progressState?.let { ActionProgressViewModelImpl(it, i18n) },
                    it.state.isCancelable
                ),
                showUpdateProgress = showUpdateProgress,
                showWhatsNew = updateItem.whatsNew != null,
                toolName = it.toolName,
                updateItem = updateItem
            )
        } else null
        // The name uses the same settings-aware form as the configuration section, so both show
        // the same label.
        InstalledToolMetaViewState(
            channelId,
            it.toolId,
            buildNumber,
            it.toolNameWithoutVersion(toolSettings),
            settings,
            aboutItem,
            footer = footer,
            whatsNewInUpdate = whatsNewInUpdate,
            displayFooter = displayProgress,
        )
    }
}
