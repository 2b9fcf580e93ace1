/*
 * Builds a live view state for one installed tool's detail page. It merges six sources into one
 * StateFlow: the tool's description, its settings, enterprise settings, the environment
 * descriptor, the current translations and a directory-management flag. invoke starts three loads
 * at once in the caller's scope, waits for their flows, then hands everything to combineStates. As
 * a result, the whole state is rebuilt whenever any source emits. buildState maps each emission.
 * It gives null when the tool is absent, not installed or has no settings. Otherwise it assembles
 * the about, settings and update-footer sections, dropping the sections that the environment
 * descriptor disables.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettings
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.environment.model.EnvironmentDescriptor
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.tools.ToolSettings
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.getDataLocation
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.settings.LockableValue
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
 * Serves exactly one channel, fixed at construction, and each invoke call produces a new,
 * independent combined flow for it.
 */
class InstalledToolMetaStateCreator(
  private val environmentDescriptorManager: EnvironmentDescriptorManager,
  private val i18n: StateFlow<I18n>,
  private val advancedIDEDirectoryManagementEnabledFlow: StateFlow<Boolean>,
  private val toolStateManager: ToolStateManager,
  private val channelId: ChannelId,
  private val toolSettingsManager: ToolSettingsManager,
  private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
) {
  /**
   * The three loads are launched before any await, so they overlap with each other and with the
   * descriptor lookup; invoke returns only after all three have completed.
   */
  suspend operator fun invoke(
    scope: CoroutineScope,
  ): StateFlow<InstalledToolMetaViewState?> {
    val installedTool = scope.async { loadInstalledTool(toolStateManager, channelId) }
    val settings = scope.async { loadSettings(toolSettingsManager, channelId) }
    val enterpriseToolboxSettings = scope.async { loadEnterpriseSettings(enterpriseToolboxSettingsProvider) }
    val descriptor = environmentDescriptorManager.getEnvironmentDescriptor()

    // The order of the six sources must match the lambda's parameter order, because each position
    // is bound by place, not by type.
    return combineStates(
      i18n,
      installedTool.await(),
      settings.await(),
      enterpriseToolboxSettings.await(),
      descriptor,
      advancedIDEDirectoryManagementEnabledFlow,
    ) { i18nValue, state, toolSettings, enterpriseSetting, environmentDescriptor, advancedIDEDirectoryManagementEnabled ->
      buildState(channelId, i18n, i18nValue, state, toolSettings, enterpriseSetting, environmentDescriptor, advancedIDEDirectoryManagementEnabled)
    }
  }

  /**
   * Receives both the i18n flow and its current value: the value translates one-off strings for
   * this emission, while the flow is handed to the progress view model so its text can follow
   * later language changes.
   */
  private fun buildState(
    channelId: ChannelId,
    i18n: StateFlow<I18n>,
    i18nValue: I18n,
    toolState: ToolDescription?,
    toolSettings: ToolSettings?,
    enterpriseSettings: EnterpriseToolboxSettings?,
    environmentDescriptor: EnvironmentDescriptor?,
    advancedIDEDirectoryManagementEnabled: Boolean,
  ): InstalledToolMetaViewState? {
    // A missing or uninstalled tool, or missing settings, yields a null state for this emission
    // rather than a partial one; the flow recovers once a later emission supplies valid data.
    if (toolState == null || !toolState.isInstalled || toolSettings == null) {
      Logger.warn(
        "Tool in channel=$channelId is not installed (toolState=${toolState}, toolSetting=${toolSettings})"
      )
      return null
    }

    val buildNumber = toolState.buildNumber

    // Only an explicit false hides the update section. For example, a null descriptor, null tools
    // or a null allowUpdate all leave the section shown.
    val updateMetadata = if (environmentDescriptor?.tools?.allowUpdate == false) {
      null
    } else {
      val settingsQualityOptions = toolSettings.updateToOptions.map { option ->
        InstalledToolSettingsViewState.UpdateOption(
          order = option.order,
          text = option.text,
          description = option.description,
          warning = option.warning,
          avoidBetterQualities = option.avoidBetterQualities,
        )
      }

      // The destructured pair supplies both the options list and the selected option that the
      // update section displays.
      val (qualityList, selectedQuality) = normalizeQualityOptions(
        qualityList = settingsQualityOptions,
        selectedQuality = toolSettings.selectedUpdateToOption,
      )
      // The lock flag travels with the value so the view can show the automatic-update toggle
      // while preventing changes to it.
      InstalledToolSettingsViewState.UpdateMetadata(
        installUpdatesAutomatically = LockableValue(
          value = toolSettings.installUpdateAutomatically.value,
          isLocked = toolSettings.installUpdateAutomatically.isLocked()
        ),
        updateOptionsEnabled = toolState.changeOptions.isReadyToApply,
        installUpdatesTo = qualityList,
        selectedQuality = selectedQuality,
        allowKeepVersion = toolSettings.keepUsingVersionToggle,
        keepVersionSwitchName = toolSettings.keepUsingVersionName
      )
    }

    // Follows the same rule as updates: the install-location section is dropped only when
    // allowInstallation is explicitly false.
    val installLocation = if (environmentDescriptor?.tools?.allowInstallation == false) {
      null
    } else {
      InstalledToolSettingsViewState.InstallLocation(
        installLocation = toolSettings.installLocation.fullPath.toString(),
        displayPath = toolSettings.installLocation.displayPath,
        warning = if (toolState.changeOptions.status == ChangeOptions.Status.DirectoryIsNotWritable) {
          i18nValue.tr(
            "The specified directory is not writable. Tool updates are disabled. [url]https://jb.gg/toolbox-app-tool-directory-permissions|Learn more[/url]")
        } else {
          null
        },
        isEditable = true,
      )
    }

    val configurationSettings = InstalledToolSettingsViewState.ConfigurationSection(
      shortcutName = toolSettings.customName,
      runAsAdmin = toolState.runAsMode?.let { it == RunAsMode.RunAsAdministrator },
      runInSplitMode = toolSettings.runInSplitMode,
      intelliJSettings = toolSettings.intelliJOptions?.let { intelliJ ->
        val allowUnmanagedInstallation =
          enterpriseSettings?.allowUnmanagedIdeInstallation?.value ?: false
        // A missing enterprise setting counts as not allowing unmanaged installs. The VM-options
        // warning therefore appears only when the tool is unmanaged and the policy explicitly
        // allows unmanaged installs.
        InstalledToolSettingsViewState.IntelliJSettings(
          autoLocateConfig = intelliJ.defaultSettingsLocation,
          useDefaultVMOptions = intelliJ.useDefaultVmOptions,
          vmOptions = intelliJ.xmx,
          defaultVMOptions = intelliJ.defaultXmx ?: "",
          dataDirectoryName = getDataLocation(intelliJ.ideDirectories),
          ideDirectories = intelliJ.ideDirectories,
          disabledVmValueReason = intelliJ.reasonForNoCustomVmOptions?.localize(i18nValue),
          vmOptionsWarning = if (toolState.isUnmanaged && allowUnmanagedInstallation)
            i18nValue.tr("An unmanaged tool cannot share VM options with other tool instances")
          else null,
          advancedIDEDirectoryManagementEnabled = advancedIDEDirectoryManagementEnabled,
        )
      },
      executableFilePath = toolState.toolNameWithoutVersion(toolSettings),
      executableScript = toolSettings.shellLauncher?.let {
        // Maps the shell launcher's name to the script name and its defaultName to the file
        // extension field; with no launcher the whole entry is null.
        InstalledToolSettingsViewState.ShellScript(
          shellScriptName = it.name,
          fileExtension = it.defaultName
        )
      }
    )

    val aboutViewState = InstalledToolAboutViewState(
      toolId = toolState.toolId,
      channelId = channelId,
      name = toolState.toolName,
      icon = toolState.icon,
      version = toolState.versionName,
      buildNumber = buildNumber,
      additionalLinks = toolState.additionalLinks.map { toToolLink(it, toolState.toolId, i18nValue) },
      hasOtherVersions = toolState.otherVersionsAreAvailable,
      whatsNewState = if (toolState.whatsNewAvailable) InstalledToolViewState.WhatsNewInToolViewState(
        toolId = toolState.toolId,
        name = toolState.toolName,
        channelId = channelId,
        version = toolState.versionName,
        buildNumber = buildNumber,
        updateAvailableViewState = InstalledToolViewState.UpdateItem.from(toolState)
      ) else null,
    )

    val settingsViewState = InstalledToolSettingsViewState(
      channelId = channelId,
      installationLocation = installLocation,
      settingsMetadata = updateMetadata,
      configurationSettings = configurationSettings,
      allowUninstall = if (environmentDescriptor?.tools?.allowUninstallation == false) {
        // The environment policy can only remove the ability to uninstall; it can never grant it
        // to a tool that does not support update and uninstall.
        false
      } else {
        toolState.supportsUpdateAndUninstall
      },
      canChangeUpdateMode = toolState.supportsUpdateAndUninstall,
      displaySectionsVertically = toolState.state.isIdle,
    )

    // Computed once here and reused for both the footer's contents and the display flag below, so
    // the two cannot disagree within a single emission.
    val updateAvailableLiveState = InstalledToolViewState.UpdateItem.from(toolState)
    val footerState = if (updateAvailableLiveState != null) {
      ToolUpdateFooterViewState(
        updateAvailableToolState = InstalledToolViewState.WhatsNewInToolViewState(
          toolId = toolState.toolId,
          name = toolState.toolName,
          channelId = channelId,
          version = toolState.versionName,
          buildNumber = buildNumber,
          updateAvailableViewState = updateAvailableLiveState
        ),
        installProgressViewState = InstallProgressViewState(
          displayNameFlow = displayNameStateFlow(toolState.state, i18nValue),
          progressViewModel = (toolState.state as? ToolDescription.State.Updating)?.progressState?.let {
            // A progress view model exists only while the state is Updating and carries a progress
            // state; in every other state the footer has no progress bar.
            ActionProgressViewModelImpl(it, i18n)
          }
        ),
        displayInstallProgress = !toolState.state.isIdle && !toolState.state.isUninstalling && !toolState.state.isApplyingConfigurator,
        isWhatsNewAvailable = updateAvailableLiveState.whatsNew != null,
      )
    } else null
    // The footer state can exist while staying hidden. For example, with support present and an
    // update that is not ready to apply, an idle tool gives false, while an updating tool gives
    // true because it is neither idle nor uninstalling.
    val displayFooter = toolState.supportsUpdateAndUninstall && updateAvailableLiveState != null && (
            updateAvailableLiveState.isReadyToApply || (!toolState.state.isIdle && !toolState.state.isUninstalling)
            )

    return InstalledToolMetaViewState(
      channelId = channelId,
      toolId = toolState.toolId,
      buildNumber = buildNumber,
      updateFooterViewState = footerState,
      displayUpdateFooter = displayFooter,
      shortToolName = toolState.toolNameWithoutVersion(toolSettings),
      settingsViewState = settingsViewState,
      aboutViewState = aboutViewState
    )
  }
}
