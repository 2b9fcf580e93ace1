/*
 * Builds the view models behind the tool screens: each call creates a new view model and hands it
 * the shared managers, the availableTools and i18nState flows, and the one coroutine scope held by
 * this object. The tool-specific screens first look up the tool in the current availableTools
 * value, so those factories return null when the tool is not listed. One UILicenseAgreementManager
 * is created per instance and shared by most view models. The license dialog instead receives the
 * underlying licenseAgreementManager together with uiGlobalState.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.ChannelId
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.IntelliJSettingsUpdater
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.LockedSettingsProvider
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.ToolStatusManager
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.util.getOrderedTools
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.AvailableToolMetaViewModelImpl as LocalAvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl as LocalInstallToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.InstalledToolMetaViewModelImpl as LocalInstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionsViewModelImpl as LocalToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolsListViewModelImpl as LocalToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolViewModelImpl as LocalWhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInInstalledToolViewModelImpl as LocalWhatsNewInInstalledToolViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock

import name.kropp.kotlinx.gettext.I18n

import okio.FileSystem

/**
 * The default coroutineScope pairs a SupervisorJob with Dispatchers.Default, so one failing child
 * coroutine does not cancel its siblings. Every view model built here that takes a scope gets this
 * same instance, so cancelling it affects all of them.
 */
class ToolViewManagerImpl(
  private val availableTools: StateFlow<AvailableTools>,
  private val toolManager: ToolManager,
  private val toolStatusManager: ToolStatusManager,
  private val toolLauncher: ToolLauncher,
  private val osIntegrationManager: OSIntegrationManager,
  private val snackbarManager: SnackbarManager,
  private val environmentDescriptorProvider: EnvironmentDescriptorProvider,
  private val licenseAgreementManager: LicenseAgreementManager,
  private val settingsManager: SettingsManager,
  private val lockedSettingsProvider: LockedSettingsProvider,
  private val storageManager: StorageManager,
  private val uiGlobalState: UIGlobalState,
  private val i18nState: StateFlow<I18n>,
  private val vmOptionsSynchronizer: VmOptionsSynchronizer,
  private val intelliJSettingsUpdater: IntelliJSettingsUpdater,
  private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
  private val enterpriseInvitationManager: EnterpriseInvitationManager,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
  private val fileSystem: FileSystem,
  private val clock: Clock,
  private val os: OS.Type,
  private val splitModeHelper: IntelliJSplitModeHelper,
  private val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) : ToolViewManager {

  /**
   * Created once at construction, so every view model given it shares the same wrapper around
   * uiGlobalState and licenseAgreementManager.
   */
  private val uiLicenseAgreementManager = UILicenseAgreementManager(uiGlobalState, licenseAgreementManager)

  /**
   * getOrderedTools runs once per toolsList() call, when the view model is built. isDemoApp is
   * fixed to false for this factory.
   */
  override fun toolsList() = LocalToolsListViewModel(
    availableTools = availableTools,
    toolManager = toolManager,
    toolStatusManager = toolStatusManager,
    installedTools = getOrderedTools(toolManager, settingsManager),
    settingsManager = settingsManager,
    storageManager = storageManager,
    snackbarManager = snackbarManager,
    environmentDescriptorProvider = environmentDescriptorProvider,
    licenseAgreementManager = uiLicenseAgreementManager,
    toolLauncher = toolLauncher,
    i18nState = i18nState,
    clock = clock,
    isDemoApp = false,
    splitModeHelper = splitModeHelper,
    coroutineScope = coroutineScope
  )

  /**
   * Returns null when toolId is missing from the current availableTools value, for example an id
   * the latest emission no longer contains. Callers must handle that case instead of expecting a
   * screen.
   */
  override fun availableToolMeta(toolId: ApplicationType): LocalAvailableToolMetaViewModel? {
    val toolWithVersions = getToolWithVersions(toolId)
    return if (toolWithVersions != null) LocalAvailableToolMetaViewModel(
      tool = toolWithVersions,
      availableTools = availableTools,
      toolManager = toolManager,
      licenseAgreementManager = uiLicenseAgreementManager,
      storageManager = storageManager,
      i18nState = i18nState,
      coroutineScope = coroutineScope
    ) else null
  }

  /**
   * Unlike the available-tool factories, this never returns null. The channelId is passed on as-is
   * and no lookup is done here.
   */
  override fun installedToolMeta(channelId: ChannelId): InstalledToolMetaViewModel = LocalInstalledToolMetaViewModel(
    channelId = channelId,
    availableTools = availableTools,
    toolManager = toolManager,
    lockedSettingsProvider = lockedSettingsProvider,
    osIntegrationManager = osIntegrationManager,
    snackbarManager = snackbarManager,
    vmOptionsSynchronizer = vmOptionsSynchronizer,
    intellijDirectoriesPathResolver = intellijDirectoriesPathResolver,
    intelliJSettingsUpdater = intelliJSettingsUpdater,
    i18nState = i18nState,
    fileSystem = fileSystem,
    splitModeHelper = splitModeHelper,
    os = os,
    coroutineScope = coroutineScope
  )

  /**
   * Reads availableTools.value once, so the tool passed to a view model comes from the snapshot
   * taken at call time.
   */
  private fun getToolWithVersions(toolId: ApplicationType) = availableTools.value.tools[toolId]

  /**
   * Follows the same null rule as availableToolMeta: the let block only runs when the lookup finds
   * the tool.
   */
  override fun getToolVersionsViewModel(toolId: ApplicationType) = getToolWithVersions(toolId)?.let { tool ->
    LocalToolVersionsViewModel(
      tool = tool,
      toolManager = toolManager,
      availableTools = availableTools,
      licenseAgreementManager = uiLicenseAgreementManager,
      i18nState = i18nState,
      coroutineScope = coroutineScope
    )
  }

  /**
   * No lookup is done here, so the view model is created for any distributionId, whether or not it
   * matches an available tool.
   */
  override fun getWhatsNewInAvailableToolViewModel(distributionId: DistributionId) = LocalWhatsNewInAvailableToolViewModel(
    distributionId = distributionId,
    toolManager = toolManager,
    availableTools = availableTools,
    licenseAgreementManager = uiLicenseAgreementManager,
    i18nState = i18nState,
    coroutineScope = coroutineScope
  )

  /**
   * This view model receives no coroutine scope and no license manager. displayForUpdate is passed
   * through unchanged.
   */
  override fun getWhatsNewInInstalledToolViewModel(channelId: ChannelId, displayForUpdate: Boolean) = LocalWhatsNewInInstalledToolViewModel(
    channelId = channelId,
    displayForUpdate = displayForUpdate,
    toolManager = toolManager,
    availableTools = availableTools,
    i18nState = i18nState
  )

  /**
   * Receives the raw licenseAgreementManager plus uiGlobalState rather than the shared
   * uiLicenseAgreementManager wrapper.
   */
  override fun licenseAgreement(licenseAgreement: LicenseAgreement, toolName: String) = LicenseAgreementViewModel(
    licenseAgreement = licenseAgreement,
    toolName = toolName,
    licenseAgreementManager = licenseAgreementManager,
    uiGlobalState = uiGlobalState
  )

  /**
   * Takes only uiGlobalState and toolManager. The given build is passed on as tool without
   * checking it against availableTools.
   */
  override fun proposeInstall(toolBuild: ToolBuild) = LocalInstallToolViewModel(
    tool = toolBuild,
    uiGlobalState = uiGlobalState,
    toolManager = toolManager
  )

  /**
   * Passes the machine config suggestion through unchanged, along with the three enterprise
   * collaborators, osIntegrationManager and the shared coroutine scope.
   */
  override fun joinEnterprise(machineConfig: ToolboxEnterpriseMachineConfigSuggestion) = JoinEnterpriseViewModel(
    suggestion = machineConfig,
    enterpriseInvitationManager = enterpriseInvitationManager,
    enterpriseConfigManager = enterpriseConfigManager,
    enterpriseAccountProvider = enterpriseAccountProvider,
    osIntegrationManager = osIntegrationManager,
    coroutineScope = coroutineScope
  )
}
