/*
 * Builds the view models for one remote development environment, each derived from the
 * environment's rawInterfaces flow, which holds null while there is no connection. The tool list
 * is one shared StateFlow, collected lazily in the environment scope. It remembers the last model
 * it built, so a disconnect does not blank the list and a reconnect starts from the old contents.
 * The per-tool views are new StateFlows on every call, started lazily in the caller's publish
 * scope; they report Loading, then Success, or Error when the interfaces are null. The settings,
 * self-update and leftover-directory views instead map to null while disconnected.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.EmptyLaunchRestrictionManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.provider.ProductLicenseProvider
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.remote.RemoteLeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.remote.RemoteSelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.remote.RemoteAboutEnvironmentViewModel
import com.jetbrains.toolbox.viewmodel.settings.remote.RemoteAdvancedSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.remote.RemoteProxySettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.remote.RemoteSettingsViewModel
import com.jetbrains.toolbox.viewmodel.settings.remote.RemoteToolsSettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.AvailableToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.InstalledToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionsViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolsListViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInInstalledToolViewModelImpl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock

/**
 * Holds the shared services for one environment and hands them to each view model it creates. The
 * fields marked internal are also visible to other code in the same module.
 */
class EnvironmentViewManagerImpl(
  private val devEnvironmentId: DevEnvironmentId,
  private val environment: DevEnvironment,
  internal val snackbarManager: SnackbarManager,
  internal val uiLicenseAgreementManager: UILicenseAgreementManager,
  private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
  internal val osIntegrationManager: OSIntegrationManager,
  internal val settingsManager: SettingsManager,
  internal val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
  internal val toolInstallationDialog: ToolInstallationDialog,
  private val applicationsRefresher: ApplicationsRefresher,
  internal val i18nState: StateFlow<I18n>,
  private val uiGlobalState: UIGlobalState,
  private val productLicenseProvider: ProductLicenseProvider,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val clock: Clock,
) : EnvironmentViewManager {

  /**
   * Flow of the environment's remote interfaces that every view below is derived from. A null
   * value means there is no live connection, and each builder checks for that case first.
   */
  private val rawInterfaces = environment.rawInterfaces
  /**
   * Scope passed to every view model as environmentScope, and also the scope in which the shared
   * tool list flow is collected.
   */
  internal val environmentScope = environment.environmentScope

  /**
   * Last model built by the tool list mapping. It is read to answer disconnects and to seed the
   * next model, and it is written only inside that mapping.
   */
  private var lastKnownToolsViewModel: ToolsListViewModel? = null
  /**
   * Rebuilds a ToolsListViewModelImpl for each new non-null interfaces value. With mapLatest, a
   * newer value cancels a block still running for an older one, so only a block that reaches its
   * end sets lastKnownToolsViewModel. Example: a connection gives model A, starting at
   * StillLoading; a disconnect yields A again; a reconnect builds B, whose lists start from A's
   * current installed and available values.
   */
  private val toolListStateFlow = rawInterfaces
    .mapLatest { rif ->
      // While disconnected, keep exposing the previously built model
      if (rif == null) {
        // Before any connection has completed this is null, so subscribers see null, the same as
        // the stateIn initial value.
        return@mapLatest lastKnownToolsViewModel
      }
      // The managers for the list are tied to the connection's own scope, not to a caller's scope.
      val toolStateManager = rif.getToolStateManager(rif.connectionScope)
      // Read once per connection, so a change in the enterprise connection state alone does not
      // rebuild the model.
      val isEnterpriseAuthenticated = enterpriseConfigManager.isConnected()
      val toolProcessManager = environment.getToolProcessManager()
      val toolSettingsManager = rif.getToolSettingsManager(rif.connectionScope)
      val toolLaunchManager = rif.toolLaunchManager
      val envDescriptorManager = rif.getEnvironmentDescriptorManager(rif.connectionScope)
      val launchRestrictionManager = EmptyLaunchRestrictionManager()
      // Seeding from the previous model keeps the lists visible while the new managers load. Only
      // a build with no earlier model starts at StillLoading.
      val initialInstalledTools = lastKnownToolsViewModel?.installed?.value ?: DisplayedInstalledTools.StillLoading
      val initialAvailableTools = lastKnownToolsViewModel?.available?.value ?: DisplayedAvailable.StillLoading
      // isConnected is passed as true because this point is reached only with non-null interfaces.
      val newState = ToolsListViewModelImpl(
        isConnected = true,
        toolStateManager = toolStateManager,
        isAuthenticated = isEnterpriseAuthenticated,
        toolSettingsManager = toolSettingsManager,
        toolProcessManager = toolProcessManager,
        toolLaunchManager = toolLaunchManager,
        applicationsRefresher = applicationsRefresher,
        osIntegrationManager = osIntegrationManager,
        snackbarManager = snackbarManager,
        settingsManager = settingsManager,
        environmentDescriptorManager = envDescriptorManager,
        uiLicenseAgreementManager = uiLicenseAgreementManager,
        launchRestrictionManager = launchRestrictionManager,
        toolInstallationDialog = toolInstallationDialog,
        enterpriseToolboxSettingsProvider = null,
        productLicenseProvider = productLicenseProvider,
        clock = clock,
        i18nStateFlow = i18nState,
        environmentScope = environmentScope,
        initialInstalledTools = initialInstalledTools,
        initialAvailableTools = initialAvailableTools,
      )
      // Recorded before returning so that a later null emission can fall back on this model and a
      // rebuild can seed from it.
      lastKnownToolsViewModel = newState
      return@mapLatest newState
    }
    .stateIn(environmentScope, SharingStarted.Lazily, null)

  /**
   * Returns the same shared flow on every call. Under SharingStarted.Lazily its mapping starts
   * with the first subscriber and then keeps running until environmentScope ends. It holds null
   * until a model exists.
   */
  override fun getToolsListViewModel(): StateFlow<ToolsListViewModel?> {
    return toolListStateFlow
  }

  /**
   * Builds a new flow on each call, so two calls give two independent flows, each with its own
   * view models.
   */
  override fun getAvailableVersionView(
    toolId: ApplicationType,
    toolName: String,
    publishCoroutineScope: CoroutineScope
  ): StateFlow<ModelState<ToolVersionsViewModel>> {
    // Emits Loading until the first interfaces value is mapped, then Success with a new model for
    // each non-null value. A null value emits Error, which replaces any earlier Success.
    return rawInterfaces
      .mapLatest { rif ->
        if (rif == null) return@mapLatest ModelState.Error("missing")
        // This manager is created with the caller's publish scope, unlike the tool list, which
        // uses the connection scope.
        val toolStateManager = rif.getToolStateManager(publishCoroutineScope)
        val newState = ToolVersionsViewModelImpl.create(
          toolId = toolId,
          toolName = toolName,
          isConnected = true,
          toolStateManager = toolStateManager,
          uiLicenseAgreementManager = uiLicenseAgreementManager,
          snackbarManager = snackbarManager,
          toolInstallationDialog = toolInstallationDialog,
          i18nStateFlow = i18nState,
          environmentScope = environmentScope,
        )
        // Wrapped in Success so the view can tell a built model from Loading and from the
        // disconnected Error.
        return@mapLatest ModelState.Success(newState)
      }
      .stateIn(publishCoroutineScope, SharingStarted.Lazily, ModelState.Loading)
  }

  /**
   * Follows the same Loading, Success and Error sequence as getAvailableVersionView, here for one
   * available tool's metadata.
   */
  override fun getAvailableToolMetaView(
    toolId: ApplicationType,
    toolName: String,
    publishCoroutineScope: CoroutineScope
  ): StateFlow<ModelState<AvailableToolMetaViewModel>> {
    return rawInterfaces
      .mapLatest { rif ->
        if (rif == null) return@mapLatest ModelState.Error("missing")
        val toolStateManager = rif.getToolStateManager(publishCoroutineScope)
        val newState = AvailableToolMetaViewModelImpl.create(
          toolId = toolId,
          toolName = toolName,
          isConnected = true,
          toolStateManager = toolStateManager,
          uiLicenseAgreementManager = uiLicenseAgreementManager,
          snackbarManager = snackbarManager,
          toolInstallationDialog = toolInstallationDialog,
          i18nStateFlow = i18nState,
          environmentScope = environmentScope
        )
        return@mapLatest ModelState.Success(newState)
      }
      .stateIn(publishCoroutineScope, SharingStarted.Lazily, ModelState.Loading)
  }

  /**
   * Keyed by the InstalledToolData snapshot passed in. A new model is built for each non-null
   * interfaces value, but always from this same data.
   */
  override fun getInstalledToolsMetaView(
    data: InstalledToolData,
    publishCoroutineScope: CoroutineScope
  ): StateFlow<ModelState<InstalledToolMetaViewModel>> {
    return rawInterfaces
      .mapLatest { rif ->
        if (rif == null) return@mapLatest ModelState.Error("missing")
        val toolStateManager = rif.getToolStateManager(publishCoroutineScope)
        val newState = InstalledToolMetaViewModelImpl.create(
          data = data,
          isConnected = true,
          toolStateManager = toolStateManager,
          uiLicenseAgreementManager = uiLicenseAgreementManager,
          snackbarManager = snackbarManager,
          toolInstallationDialog = toolInstallationDialog,
          i18nStateFlow = i18nState,
          environmentScope = environmentScope,
        )
        return@mapLatest ModelState.Success(newState)
      }
      .stateIn(publishCoroutineScope, SharingStarted.Lazily, ModelState.Loading)
  }

  /**
   * Maps with mapState rather than mapLatest and stateIn, and gives null instead of an error while
   * there is no connection. publishCoroutineScope is handed to the nested models.
   */
  override fun getSettingsViewModel(publishCoroutineScope: CoroutineScope): StateFlow<SettingsViewModel?> {
    return rawInterfaces.mapState {
      // Null before a connection and again after a disconnect, so callers must handle a null
      // model.
      if (it == null) return@mapState null
      // One descriptor manager, created in the connection scope, is shared by the tools section
      // and the advanced section.
      val envDescriptorManager = it.getEnvironmentDescriptorManager(it.connectionScope)

      // Each section reads from the same connection's settings service, so all sections are
      // rebuilt together when the interfaces change.
      RemoteSettingsViewModel(
        environmentName = devEnvironmentId,
        name = environment.name,
        supportedWays = environment.viewContentConfig?.availableSettings,
        aboutEnvironment = RemoteAboutEnvironmentViewModel(
          settingsService = it.settingsService,
          remoteToolService = it.remoteToolService,
          i18nStateFlow = i18nState,
          environmentScope = environmentScope,
          publishCoroutineScope = publishCoroutineScope,
        ),
        tools = RemoteToolsSettingsViewModel(
          environmentName = devEnvironmentId,
          remoteSettingsService = it.settingsService,
          diskUsageService = it.diskUsageService,
          i18nStateFlow = i18nState,
          uiGlobalState = uiGlobalState,
          envDescriptorManager = envDescriptorManager,
          environmentScope = environmentScope,
          publishCoroutineScope = publishCoroutineScope,
        ),
        advanced = RemoteAdvancedSettingsViewModel(
          remoteSettingsService = it.settingsService,
          envDescriptorManager = envDescriptorManager,
          environmentScope = environmentScope,
          publishCoroutineScope = publishCoroutineScope,
        ),
        proxy = RemoteProxySettingsViewModel(
          remoteSettingsService = it.settingsService,
          environmentScope = environmentScope,
          publishCoroutineScope = publishCoroutineScope,
          proxyManager = it.getRemoteProxyPasswordStore(),
        ),
        remoteLogArchiverService = remoteDevLogArchiveCollector,
        environmentScope = environmentScope,
      )
    }
  }

  /**
   * Gives a RemoteSelfUpdateViewModel built with no arguments while connected, and null otherwise.
   */
  override fun getSelfUpdateViewModel(publishCoroutineScope: CoroutineScope): StateFlow<SelfUpdateViewModel?> {
    return rawInterfaces.mapState {
      if (it == null) return@mapState null
      RemoteSelfUpdateViewModel()
    }
  }

  /**
   * Non-null only while connected. The model gets the connection's disk usage service together
   * with both scopes.
   */
  override fun getLeftoverIDEDirectoriesModel(publishCoroutineScope: CoroutineScope): StateFlow<LeftoverIDEDirectoriesViewModel?> {
    return rawInterfaces.mapState {
      if (it == null) return@mapState null
      RemoteLeftoverIDEDirectoriesViewModel(it.diskUsageService, environmentScope, publishCoroutineScope)
    }
  }

  /**
   * Needs both a state manager and a settings manager, each created with the caller's publish
   * scope. displayForUpdate is passed through unchanged.
   */
  override fun getWhatsNewInInstalledToolViewModel(
    channelId: ChannelId,
    displayForUpdate: Boolean,
    publishCoroutineScope: CoroutineScope
  ): StateFlow<ModelState<WhatsNewInInstalledToolViewModel>> {
    return rawInterfaces
      .mapLatest { rif ->
        if (rif == null) return@mapLatest ModelState.Error("missing")
        val toolStateManager = rif.getToolStateManager(publishCoroutineScope)
        // Created for each non-null interfaces value, like the state manager above, so a reconnect
        // gives the new model fresh managers.
        val toolSettingsManager = rif.getToolSettingsManager(publishCoroutineScope)
        val model = WhatsNewInInstalledToolViewModelImpl.create(
          channelId = channelId,
          displayForUpdate = displayForUpdate,
          toolStateManager = toolStateManager,
          toolSettingsManager = toolSettingsManager,
          toolInstallationDialog = toolInstallationDialog,
          i18nStateFlow = i18nState,
          environmentScope = environmentScope,
        )
        return@mapLatest ModelState.Success(model)
      }
      .stateIn(publishCoroutineScope, SharingStarted.Lazily, ModelState.Loading)
  }

  /**
   * Uses the same Loading, Success and Error pattern, building the model from the distribution id
   * and a state manager created in the caller's publish scope.
   */
  override fun getWhatsNewInAvailableToolViewModel(
    distributionId: DistributionId,
    toolName: String,
    publishCoroutineScope: CoroutineScope
  ): StateFlow<ModelState<WhatsNewInAvailableToolViewModel>> {
    return rawInterfaces
      .mapLatest { rif ->
        if (rif == null) return@mapLatest ModelState.Error("missing")
        val toolStateManager = rif.getToolStateManager(publishCoroutineScope)
        val model = WhatsNewInAvailableToolViewModelImpl.create(
          distributionId = distributionId,
          toolStateManager = toolStateManager,
          toolInstallationDialog = toolInstallationDialog,
          i18nStateFlow = i18nState,
          environmentScope = environmentScope,
        )
        return@mapLatest ModelState.Success(model)
      }
      .stateIn(publishCoroutineScope, SharingStarted.Lazily, ModelState.Loading)
  }
}
