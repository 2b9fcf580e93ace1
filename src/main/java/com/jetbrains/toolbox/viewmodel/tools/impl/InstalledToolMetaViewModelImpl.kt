/*
 * Presents and edits one installed tool, picked by its channel, as a single screen state that
 * holds the settings, about and update-footer sections. create() reads the tool once to decide
 * whether a terminal section is needed. It then combines the language, tool, settings,
 * environment, enterprise, terminal and advanced-directory flows into one state flow, where each
 * emission is turned into a full snapshot by buildState and null snapshots are dropped. User
 * actions are launched in the view model scope and forwarded to the settings or tool state
 * managers. They return nothing; their effect reaches the screen only when those managers emit and
 * the state is rebuilt.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.SnackbarInfo
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.interop.TerminalLaunchTarget
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.CommandLineTool
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolSettings
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.getDataLocation
import com.jetbrains.toolbox.tools.model.toIDEDirectories
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.toToolLink
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolAboutViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.UninstallToolDialogViewModel
import com.jetbrains.toolbox.viewmodel.tools.normalizeQualityOptions

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn

/**
 * The constructor is private, so instances come only from create(), which hands in a state flow
 * that already holds a value. terminalSettings is null for tools that are not command-line tools,
 * and the terminal handlers then do nothing. Every launched action and suspend method runs in
 * coroutineScope.
 */
class InstalledToolMetaViewModelImpl private constructor(
  private val channelId: ChannelId,
  override val state: StateFlow<InstalledToolMetaViewState>,
  private val toolStateManager: ToolStateManager,
  private val toolProcessManager: ToolProcessManager,
  private val toolSettingsManager: ToolSettingsManager,
  private val environmentDescriptorManager: EnvironmentDescriptorManager,
  private val osIntegrationManager: OSIntegrationManager,
  private val snackbarManager: SnackbarManager,
  private val toolInstallationDialog: ToolInstallationDialog,
  private val terminalSettings: SettingsViewModel.Terminal?,
  private val i18n: StateFlow<I18n>,
  private val coroutineScope: CoroutineScope,
) : InstalledToolMetaViewModel {

  companion object {
    /**
     * Suspends until the combined state yields its first non-null snapshot, so the returned view
     * model always has a usable state.value. Any failure in the lookups is thrown from here.
     */
    suspend fun create(
      channelId: ChannelId,
      toolStateManager: ToolStateManager,
      toolProcessManager: ToolProcessManager,
      toolSettingsManager: ToolSettingsManager,
      enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
      environmentDescriptorManager: EnvironmentDescriptorManager,
      osIntegrationManager: OSIntegrationManager,
      snackbarManager: SnackbarManager,
      toolInstallationDialog: ToolInstallationDialog,
      applicationInfoService: ApplicationInfoService,
      terminalSettingsFactory: (cs: CoroutineScope) -> SettingsViewModel.Terminal,
      advancedIDEDirectoryManagementEnabledFlow: StateFlow<Boolean>,
      i18n: StateFlow<I18n>,
      coroutineScope: CoroutineScope,
    ): InstalledToolMetaViewModel {
      // The command-line check reads the tool's current value once and is not re-evaluated later.
      // If there is no installed tool yet, or its toolId is null, the expression is null, the
      // comparison with true fails, and the tool is treated as not a command-line tool.
      val isCommandLineTool = toolStateManager.getInstalledTool(channelId).value?.toolId?.let { applicationInfoService.hasTag(it, CommandLineTool) } == true
      // terminal settings are only needed for command line tools
      val terminalSettings = if (isCommandLineTool) terminalSettingsFactory(coroutineScope) else null
      // When there is no terminal view model, a constant MutableStateFlow(null) stands in for its
      // state. The combine still needs a flow with a value in that slot, and buildState then
      // receives a null terminal section.
      return InstalledToolMetaViewModelImpl(
        channelId,
        createState(
          channelId,
          toolStateManager,
          toolSettingsManager,
          i18n,
          environmentDescriptorManager,
          enterpriseToolboxSettingsProvider,
          terminalSettings?.state ?: MutableStateFlow(null),
          isCommandLineTool,
          advancedIDEDirectoryManagementEnabledFlow,
          coroutineScope,
        ),
        toolStateManager,
        toolProcessManager,
        toolSettingsManager,
        environmentDescriptorManager,
        osIntegrationManager,
        snackbarManager,
        toolInstallationDialog,
        terminalSettings,
        i18n,
        coroutineScope
      )
    }

    private suspend fun createState(
      channelId: ChannelId,
      toolStateManager: ToolStateManager,
      toolSettingsManager: ToolSettingsManager,
      i18n: StateFlow<I18n>,
      environmentDescriptorManager: EnvironmentDescriptorManager,
      enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
      terminalState: StateFlow<SettingsViewState.Terminal?>,
      isCommandLineTool: Boolean,
      advancedIDEDirectoryManagementEnabledFlow: StateFlow<Boolean>,
      viewModelScope: CoroutineScope,
    ) = coroutineScope {
      // Both lookups start before either is awaited, so they run at the same time. Because this
      // runs inside coroutineScope, a failure in one cancels the other and is thrown out of
      // create().
      val installedToolDeferred = async { toolStateManager.getInstalledTool(channelId) }
      val toolSettingsDeferred = async { toolSettingsManager.getSettings(channelId) }
      // Both lookups have already started, so the order of the two awaits does not change how long
      // this takes.
      val installedToolFlow = installedToolDeferred.await()
      val toolSettingsFlow = toolSettingsDeferred.await()
      // The state is rebuilt whenever the language, tool state, tool settings, environment
      // descriptor, enterprise settings, terminal section or advanced-directory flag changes. The
      // i18n flow is also passed through so the progress view model can follow later language
      // changes. Until the tool is installed and has settings there is no state to show, so
      // create() waits for the first one.
      i18n.combineStates(
        installedToolFlow,
        toolSettingsFlow,
        environmentDescriptorManager.environmentDescriptor,
        enterpriseToolboxSettingsProvider.settings,
        terminalState,
        advancedIDEDirectoryManagementEnabledFlow
      ) { i18nValue, toolState, toolSettings, descriptor, enterpriseSettings, terminal, advancedIDEDirectoryManagementEnabled ->
        buildState(
          channelId,
          i18n,
          i18nValue,
          toolState,
          toolSettings,
          descriptor,
          enterpriseSettings,
          terminal,
          isCommandLineTool,
          advancedIDEDirectoryManagementEnabled
        )
      }.filterNotNull().stateIn(viewModelScope)
    }

    /**
     * A pure mapping from one snapshot of all inputs to the whole screen state, and it is called
     * again on every combined emission. It takes both the I18n value, for the strings it
     * translates now, and the i18n flow, which it hands to the progress view model so that
     * progress text can follow later language changes.
     */
    private fun buildState(
      channelId: ChannelId,
      i18nFlow: StateFlow<I18n>,
      i18n: I18n,
      toolState: ToolDescription?,
      toolSettings: ToolSettings?,
      environmentDescriptor: EnvironmentDescriptor,
      enterpriseSettings: EnterpriseToolboxSettings?,
      terminal: SettingsViewState.Terminal?,
      isCommandLineTool: Boolean,
      advancedIDEDirectoryManagementEnabled: Boolean,
    ): InstalledToolMetaViewState? {
      // The tool must be installed and its settings must exist; until then there is no state.
      if (toolState == null || !toolState.isInstalled || toolSettings == null) return null

      // The same build number is used in the What's New, about and top-level sections, so all
      // three always agree.
      val toolBuildNumber = toolState.buildNumber

      // Only an explicit false hides the update section.
      val toolUpdateMetadataSettings = if (!environmentDescriptor.tools.allowUpdate) {
        null
      } else {
        // The selected option is matched by order; one the feed no longer offers is added as such.
        val (updateToOptions, selectedOption) = normalizeQualityOptions(
          toolSettings.updateToOptions.map { updateOption ->
            InstalledToolSettingsViewState.UpdateOption(
              order = updateOption.order,
              text = updateOption.text,
              description = updateOption.description,
              warning = updateOption.warning != null,
              avoidBetterQualities = updateOption.avoidBetterQualities
            )
          },
          ApplicationQuality(order = toolSettings.selectedUpdateToOption)
        )
        // The lock flag is copied together with the auto-update value so the UI can show the
        // toggle as locked. readyToUpdate comes from the tool's pending change options, not from
        // the settings.
        InstalledToolSettingsViewState.UpdateMetadata(
          installUpdatesAutomatically = LockableValue(
            value = toolSettings.installUpdateAutomatically.value,
            isLocked = toolSettings.installUpdateAutomatically.isLocked
          ),
          updateToOptions = updateToOptions,
          selectedUpdateToOption = selectedOption,
          keepUsingVersionToggle = toolSettings.keepUsingVersionToggle,
          keepUsingVersionName = toolSettings.keepUsingVersionName,
          readyToUpdate = toolState.changeOptions.isReadyToApply,
        )
      }

      // If the environment does not allow installation, the install-location section is null and
      // is left out entirely.
      val installLocation = if (!environmentDescriptor.tools.allowInstallation) {
        null
      } else {
        // The error text depends on the pending change status. For example, DirectoryIsNotWritable
        // gives the "not writable, updates disabled" message, while Ok and Postponed give no
        // error.
        InstalledToolSettingsViewState.InstallLocation(
          fullPath = toolSettings.installLocation.fullPath.toString(),
          displayPath = toolSettings.installLocation.displayPath,
          errorMessage = when (toolState.changeOptions.status) {
            ChangeOptions.Status.DirectoryIsNotWritable -> i18n.tr("The specified directory is not writable. Tool updates are disabled. [url]https://jb.gg/toolbox-app-tool-directory-permissions|Learn more[/url]")
            ChangeOptions.Status.DirectoryWritabilityUnverified -> i18n.tr("The system reports the specified directory as protected. Updates may fail. [url]https://jb.gg/toolbox-app-tool-directory-permissions|Learn more[/url]")
            ChangeOptions.Status.Ok, ChangeOptions.Status.Postponed -> null
          },
          displayShowButton = true,
        )
      }

      // runAsAdmin stays null, not false, when the tool reports no run mode. Uninstall is
      // allowed unless the descriptor explicitly forbids it.
      val installedToolSettings = InstalledToolSettingsViewState(
        channelId = channelId,
        installLocation = installLocation,
        updateMetadata = toolUpdateMetadataSettings,
        configurationSection = InstalledToolSettingsViewState.ConfigurationSection(
          displayName = toolSettings.customName,
          runAsAdmin = toolState.runAsMode?.let { runMode -> runMode == RunAsMode.RunAsAdministrator },
          runInSplitMode = toolSettings.runInSplitMode,
          intellijSettings = toolSettings.intelliJOptions?.let { intelliJOptions ->
            InstalledToolSettingsViewState.IntelliJSettings(
              defaultSettingsLocation = intelliJOptions.defaultSettingsLocation,
              useDefaultVmOptions = intelliJOptions.useDefaultVmOptions,
              xmx = intelliJOptions.xmx,
              defaultXmx = intelliJOptions.defaultXmx.orEmpty(),
              dataLocation = intelliJOptions.ideDirectories.getDataLocation(),
              ideDirectories = intelliJOptions.ideDirectories,
              reasonForNoCustomVmOptions = intelliJOptions.reasonForNoCustomVmOptions?.localize(i18n),
              // Shown only for an unmanaged tool when the enterprise setting is explicitly true.
              reasonForNoSharedVmOptions = if (toolState.isUnmanaged && enterpriseSettings?.allowUnmanagedIdeInstallation?.value == true) {
                i18n.tr("An unmanaged tool cannot share VM options with other tool instances")
              } else null,
              advancedIDEDirectoryManagementEnabled = advancedIDEDirectoryManagementEnabled,
            )
          },
          resetAllSettingsToolName = toolState.toolNameWithoutVersion(toolSettings),
          shellScript = toolSettings.shellLauncher?.let { shellScript ->
            InstalledToolSettingsViewState.ShellScript(
              name = shellScript.name,
              defaultName = shellScript.defaultName
            )
          },
          terminal = terminal,
        ),
        uninstallationAllowed = environmentDescriptor.tools.allowUninstallation && toolState.supportsUpdateAndUninstall,
        // Quality can never be changed for command-line tools.
        updateAllowed = toolState.supportsUpdateAndUninstall && !isCommandLineTool,
        isIdle = toolState.state.isIdle,
      )
      // A null update means nothing is on offer. In that case the footer is null and
      // displayFooter is false.
      val update = InstalledToolViewState.UpdateItem.from(toolState)

      // Built once and reused in two places. The about section gets it only when whatsNewAvailable
      // is true, but the footer always gets it when an update exists.
      val whatsNewInTool = InstalledToolViewState.WhatsNewInToolViewState(
        toolId = toolState.toolId,
        toolName = toolState.toolName,
        channelId = channelId,
        version = toolState.versionName,
        build = toolBuildNumber,
        update = update
      )

      // Each additional link is converted with the tool id and the current I18n, so link labels
      // are translated as the snapshot is built.
      val toolAboutViewState = InstalledToolAboutViewState(
        toolId = toolState.toolId,
        channelId = channelId,
        toolName = toolState.toolName,
        icon = toolState.icon,
        versionName = toolState.versionName,
        buildNumber = toolBuildNumber,
        links = toolState.additionalLinks.map { link -> link.toToolLink(toolState.toolId, i18n) },
        otherVersionsAreAvailable = toolState.otherVersionsAreAvailable,
        whatsNewInTool = whatsNewInTool.takeIf { toolState.whatsNewAvailable },
        whatsNew = update?.whatsNew,
      )

      // Set only when an update exists and carries notes.
      val whatsNewInUpdate = update?.whatsNew?.let {
        // The last argument is true when the update has the same version name as the installed
        // tool. For example, installed "2024.1" and update "2024.1" with a newer build gives true,
        // and "2024.2" gives false.
        InstalledToolMetaViewState.WhatsNewInUpdate(
          it,
          update.distributionId.versionName,
          update.distributionId.buildNumber,
          update.distributionId.versionName == toolState.versionName
        )
      }

      // Examples: if the update is ready, the footer shows. If the update is not ready and the
      // tool is busy but not uninstalling, the footer shows. If the tool is idle and the update is
      // not ready, or there is no update, the footer is hidden.
      val displayToolUpdate = (update != null &&
        (update.isReadyToApply || (!toolState.state.isIdle && !toolState.state.isUninstalling)))

      // Progress is shown for any busy state except uninstalling and applying a configurator.
      val displayActionProgress =
        !toolState.state.isIdle &&
        !toolState.state.isUninstalling &&
        !toolState.state.isApplyingConfigurator

      val toolUpdateFooterViewState = if (update != null) {
        // A progress view model exists only while the tool is in the Updating state and reports a
        // progress state. A new one is created on every rebuild, and other busy states get a title
        // with no progress bar.
        val installProgressViewState = InstallProgressViewState(
          title = toolState.state.displayNameStateFlow(i18n),
          actionProgress = (toolState.state as? ToolDescription.State.Updating)?.progressState?.let { progress ->
            ActionProgressViewModelImpl(
              progress,
              i18nFlow
            )
          },
          isCancelable = toolState.state.isCancelable,
        )
        // displayProgress and the top-level displayFooter are computed separately, so a visible
        // footer can still hide its progress bar. An example is a ready update while the tool is
        // idle.
        ToolUpdateFooterViewState(
          whatsNewInTool = whatsNewInTool,
          installProgress = installProgressViewState,
          displayProgress = displayActionProgress,
          displayWhatsNewLink = update.whatsNew != null,
          toolName = toolState.toolName,
          update = update,
        )
      } else {
        null
      }

      // The title is the tool name without its version, and it is the same text used for
      // resetAllSettingsToolName. showLogFiles also reads it for its snackbar.
      return InstalledToolMetaViewState(
        channelId = channelId,
        toolId = toolState.toolId,
        build = toolBuildNumber,
        title = toolState.toolNameWithoutVersion(toolSettings),
        settings = installedToolSettings,
        about = toolAboutViewState,
        whatsNewInUpdate = whatsNewInUpdate,
        footer = toolUpdateFooterViewState,
        displayFooter = displayToolUpdate,
      )
    }
  }

  /**
   * Like the other setters below, this returns right away and does not report failure to the
   * caller. The toggle on screen changes only once the settings flow emits the stored value.
   */
  override fun onInstallUpdatesAutomatically(value: Boolean) {
    coroutineScope.launch {
      toolSettingsManager.setAutoUpdate(channelId, value)
    }
  }

  /**
   * The value is an option order, the same number buildState matches against
   * selectedUpdateToOption.
   */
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
   * Derives ideDirectories from the chosen data location and then stores the settings the same way
   * a normal IntelliJ settings change would. All other fields are taken as passed in.
   */
  override fun onDataLocationChanged(value: InstalledToolSettingsViewState.IntelliJSettings) {
    onIntellijSettingsChanged(value.copy(ideDirectories = value.dataLocation.toIDEDirectories()))
  }

  /**
   * Only useDefaultVmOptions, xmx and ideDirectories are written. The other IntelliJ fields in the
   * view state, such as defaultXmx or the reason texts, are display-only and are ignored here.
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

  override fun onKeepUsingVersionToggle(value: Boolean) {
    coroutineScope.launch {
      toolSettingsManager.setKeepUsingVersionToggle(channelId, value)
    }
  }

  /**
   * Unlike the setters, this suspends the caller until the editor request and any snackbar have
   * finished. It runs in the view model scope's context.
   */
  override suspend fun openVmOptions() {
    withContext(coroutineScope.coroutineContext) {
      try {
        toolSettingsManager.editVmOptions(channelId)
      } catch (e: Throwable) {
        // Only non-fatal VM options errors are reported to the user; everything else propagates.
        if (e !is ToolSettingsManager.Companion.VMOptionsError || isFatal(e)) {
          throw e
        }

        // The message depends on the error subtype. Only the file-not-found case includes the
        // offending path.
        val notification: SnackbarInfo = when (e) {
          is ToolSettingsManager.Companion.VMOptionsError.VMOptionsMissing -> {
            snackbarManager.inAppNotification(
              i18n.value.tr("VMOptions file not found")
            )
          }

          is ToolSettingsManager.Companion.VMOptionsError.VMOptionsFileNotFound -> {
            snackbarManager.inAppNotification(
              i18n.value.tr("File {{path}} doesn't exist", "path" to e.path.toString())
            )
          }
        }
        snackbarManager.showSnackbar(notification)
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
      // The dialog is given the result of canUpdate, and the update starts only if the dialog
      // returns true. Both steps run inside the launched coroutine, so the caller never waits for
      // the user.
      if (toolInstallationDialog.showDialog(toolStateManager.canUpdate(channelId))) {
        toolStateManager.update(channelId)
      }
    }
  }

  override fun cancelUpdate() {
    coroutineScope.launch {
      toolStateManager.cancelInstallOrUpdate(channelId)
    }
  }

  override fun skipUpdate() {
    // The build number to skip is read from the state snapshot at the moment of the call. If there
    // is no footer, update or build number, nothing is launched.
    state.value.footer?.whatsNewInTool?.update?.distributionId?.buildNumber?.let { newBuildNumber ->
      coroutineScope.launch {
        toolStateManager.skipUpdate(channelId, newBuildNumber)
      }
    }
  }

  /**
   * Uses the channelId passed in, which shadows the field. It hands the new dialog view model this
   * view model's scope.
   */
  override fun uninstall(channelId: ChannelId): UninstallToolDialogViewModel =
    UninstallToolDialogViewModelImpl(channelId, toolStateManager, toolProcessManager, coroutineScope)

  override fun onTerminalTargetChange(target: TerminalLaunchTarget) {
    // Does nothing for tools without a terminal section, because terminalSettings is null then.
    terminalSettings?.onTargetChange(target)
  }

  override fun refreshTerminals() {
    terminalSettings?.refresh()
  }

  private suspend fun isLogCollectionAllowed(): Boolean {
    // The environment descriptor is read again on each call, so a change in the policy takes
    // effect at the next check.
    return environmentDescriptorManager.withEnvironmentDescriptor { it.tools.allowLogCollection }
  }

  /**
   * Returns false when log collection is not allowed, without asking whether any logs exist.
   */
  override suspend fun logFileExists(): Boolean {
    return withContext(coroutineScope.coroutineContext) {
      if (!isLogCollectionAllowed()) return@withContext false

      return@withContext toolSettingsManager.logsExist(channelId)
    }
  }

  /**
   * Does nothing when log collection is not allowed. If logs are found, their path is opened and
   * no snackbar is shown. Otherwise a "logs not found" snackbar names the tool using the current
   * title.
   */
  override suspend fun showLogFiles() {
    withContext(coroutineScope.coroutineContext) {
      if (!isLogCollectionAllowed()) return@withContext

      toolSettingsManager.getLogs(channelId)?.let {
        osIntegrationManager.openPath(it)

        return@withContext
      }

      val snackbarInfo = snackbarManager.toolLogsNotFound(state.value.title)
      snackbarManager.showSnackbar(snackbarInfo)
    }
  }
}
