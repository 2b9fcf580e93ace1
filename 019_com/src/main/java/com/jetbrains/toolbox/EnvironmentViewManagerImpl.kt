/*
 * Turns one dev environment's nullable connection flow into UI view models. Each getter runs
 * mapLatest over rawInterfaces, so a model is built for every non-null connection value, and the
 * previous build is cancelled if a new value arrives first. Each result is then published with
 * stateIn and SharingStarted.Lazily. The getters that produce ModelState results map a null
 * connection to Error("missing") and start as Loading. The tool list is the exception: it is one
 * flow shared per manager in environmentScope, and it keeps its last built model across
 * disconnects so the screen never goes empty.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.EmptyLaunchRestrictionManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.provider.ProductLicenseProvider
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.remote.RemoteLeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.DisplayedAvailable
import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolData
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolsListViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.AvailableToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.InstalledToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionsViewModelImpl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock

/**
 * Implements EnvironmentViewManager by passing the same injected collaborators into every view
 * model it builds, alongside the per-connection managers that it takes from each rawInterfaces
 * value.
 */
class EnvironmentViewManagerImpl(
  private val devEnvironmentId: DevEnvironmentId,
  private val environment: DevEnvironment,
  private val snackbarManager: SnackbarManager,
  private val uiLicenseAgreementManager: UILicenseAgreementManager,
  private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
  private val osIntegrationManager: OSIntegrationManager,
  private val settingsManager: SettingsManager,
  private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
  private val toolInstallationDialog: ToolInstallationDialog,
  private val applicationsRefresher: ApplicationsRefresher,
  private val i18nState: StateFlow<I18n>,
  private val uiGlobalState: UIGlobalState,
  private val productLicenseProvider: ProductLicenseProvider,
  private val enterpriseConfigManager: EnterpriseConfigManager,
  private val clock: Clock
) : EnvironmentViewManager {

  /**
   * A null value here means no live connection. Every view flow below is derived from this flow,
   * so each new non-null value rebuilds whichever models are being collected at that moment.
   */
  private val rawInterfaces = environment.rawInterfaces


  /**
   * This scope runs the shared tool list flow and is passed as coroutineScope to the models built
   * by the getters. The publishCoroutineScope arguments only decide how long each returned
   * StateFlow stays shared.
   */
  private val environmentScope = environment.environmentScope

  /**
   * This field is written only by the tool list transform. It is read there twice: to answer a
   * disconnect, and to seed the first displayed state of the next model.
   */
  private var lastKnownToolsViewModel: ToolsListViewModel? = null

  /**
   * Nothing runs until the first collector arrives, and the value stays null until the first
   * transform finishes. Example: a connection yields model A; a disconnect still emits A; a
   * reconnect builds model B whose installed and available states start from A's current values
   * rather than StillLoading.
   */
  private val toolListStateFlow = rawInterfaces
    .mapLatest { rs ->
      // While disconnected, keep showing the last known model
      if (rs == null) {
        // This stays null if no connection has been seen yet, so consumers must handle a null
        // model.
        lastKnownToolsViewModel
      }
      else {
        // Managers taken from rs are created in rs.connectionScope, tying them to that connection.
        // enterpriseConfig is read once here, so it only changes when a new connection value
        // rebuilds the model.
        ToolsListViewModelImpl(
          true,
          toolStateManager = rs.getToolStateManager(rs.connectionScope),
          enterpriseConfig = enterpriseConfigManager.isConnected(),
          toolSettingsManager = rs.getToolSettingsManager(rs.connectionScope),
          toolProcessManager = environment.toolProcessManager,
          toolLaunchManager = rs.toolLaunchManager,
          refresher = applicationsRefresher,
          osIntegrationManager = osIntegrationManager,
          snackbarManager = snackbarManager,
          settingsManager = settingsManager,
          environmentDescriptorManager = rs.getEnvironmentDescriptorManager(rs.connectionScope),
          uiLicenseAgreementManager = uiLicenseAgreementManager,
          launchRestrictionManager = EmptyLaunchRestrictionManager(),
          toolInstallationDialog = toolInstallationDialog,
          null,
          productLicenseProvider = productLicenseProvider,
          clock = clock,
          i18nState = i18nState,
          coroutineScope = rs.connectionScope,
          displayedToolsState = lastKnownToolsViewModel?.installed?.value ?: DisplayedInstalledTools.StillLoading,
          displayedAvailableState = lastKnownToolsViewModel?.available?.value ?: DisplayedAvailable.StillLoading
        ).also {
          // The model is stored before it is emitted, so a later null or a reconnect can reuse it
          // and its state.
          lastKnownToolsViewModel = it
        }
      }
    }.stateIn(
      scope = environmentScope,
      started = SharingStarted.Lazily,
      initialValue = null
    )

  /**
   * Each call builds a separate StateFlow and a separate model, with no caching, so two calls for
   * the same toolId give two independent models. The flow stays Loading until the first connection
   * value has been mapped.
   */
  override fun getAvailableVersionView(
    toolId: ToolId,
    toolName: String,
    publishCoroutineScope: CoroutineScope
  ): StateFlow<EnvironmentViewManager.ModelState<ToolVersionsViewModel>?> {
    val modelStateFlow = rawInterfaces
      .mapLatest { rs ->
        if (rs == null) {
          EnvironmentViewManager.ModelState.Error("missing")
        }
        else {
          // The tool state manager is tied to the caller's publish scope, but the model's own
          // coroutines run in environmentScope.
          val itemModel = ToolVersionsViewModelImpl.create(
            toolId = toolId,
            toolName = toolName,
            withActions = true,
            toolStateManager = rs.getToolStateManager(publishCoroutineScope),
            uiLicenseAgreementManager = uiLicenseAgreementManager,
            snackbarManager = snackbarManager,
            toolInstallationDialog = toolInstallationDialog,
            i18nState = i18nState,
            coroutineScope = environmentScope)

          EnvironmentViewManager.ModelState.Success(itemModel)
        }
      }.stateIn(
        scope = publishCoroutineScope,
        started = SharingStarted.Lazily,
        initialValue = EnvironmentViewManager.ModelState.Loading
      )

    return modelStateFlow
  }

  /**
   * This follows the same pattern as getAvailableVersionView, building an
   * AvailableToolMetaViewModel with showPromoBadge set to true instead of a versions model.
   */
  override fun getAvailableToolMetaView(
    toolId: ToolId,
    toolName: String,
    publishCoroutineScope: CoroutineScope
  ): StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>?> {
    // A null connection gives Error("missing") rather than the last model, so this view, unlike
    // the tool list, drops its model on disconnect.
    return rawInterfaces
      .mapLatest { rs ->
        if (rs == null) {
          EnvironmentViewManager.ModelState.Error("missing")
        }
        else {
          val metaModel = AvailableToolMetaViewModelImpl.create(
            toolId = toolId,
            toolName = toolName,
            showPromoBadge = true,
            toolStateManager = rs.getToolStateManager(publishCoroutineScope),
            uiLicenseAgreementManager = uiLicenseAgreementManager,
            snackbarManager = snackbarManager,
            toolInstallationDialog = toolInstallationDialog,
            i18nState = i18nState,
            coroutineScope = environmentScope
          )

          EnvironmentViewManager.ModelState.Success(metaModel)
        }
      }.stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)
  }

  /**
   * Only data.channelId is used from data. All three rs managers are created in
   * publishCoroutineScope, while the model's coroutineScope is environmentScope.
   */
  override fun getInstalledToolsMetaView(
    data: InstalledToolData,
    publishCoroutineScope: CoroutineScope
  ): StateFlow<EnvironmentViewManager.ModelState<InstalledToolMetaViewModel>?> {
    return rawInterfaces
      .mapLatest { rs ->
        if (rs == null) {
          EnvironmentViewManager.ModelState.Error("missing")
        }
        else {
          // Each connection value creates a fresh isOffline flow from settingsManager.settings.
          // That flow starts lazily in the publish scope and reads false until settings are first
          // mapped.
          EnvironmentViewManager.ModelState.Success(InstalledToolMetaViewModelImpl.create(
            channelId = data.channelId,
            toolStateManager = rs.getToolStateManager(publishCoroutineScope),
            toolProcessManager = environment.toolProcessManager,
            toolSettingsManager = rs.getToolSettingsManager(publishCoroutineScope),
            enterpriseToolboxSettingsProvider = enterpriseToolboxSettingsProvider,
            environmentDescriptorManager = rs.getEnvironmentDescriptorManager(publishCoroutineScope),
            osIntegrationManager = osIntegrationManager,
            i18nState = i18nState,
            snackbarManager = snackbarManager,
            toolInstallationDialog = toolInstallationDialog,
            isOffline = settingsManager.settings.mapLatest { it.getIsOffline() }.stateIn(publishCoroutineScope,
                                                                                         SharingStarted.Lazily,
                                                                                         false),
            coroutineScope = environmentScope,
          ))
        }
      }.stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)
  }

  /**
   * Builds the remote leftover-directories model on the connection's diskUsageService. The model
   * gets environmentScope for its work and publishCoroutineScope as its view scope.
   */
  override fun getLeftoverIDEDirectoriesModel(publishCoroutineScope: CoroutineScope): StateFlow<EnvironmentViewManager.ModelState<LeftoverIDEDirectoriesViewModel>?> {
    return rawInterfaces
      .mapLatest { raw ->
        if (raw == null) {
          EnvironmentViewManager.ModelState.Error("missing")
        }
        else {
          EnvironmentViewManager.ModelState.Success(
            RemoteLeftoverIDEDirectoriesViewModel(
              rpcFacade = raw.diskUsageService,
              coroutineScope = environmentScope,
              viewCs = publishCoroutineScope
            )
          )
        }
      }
      .stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)
  }

  /**
   * The transform comes from settingsViewModelModel, which receives this manager. The flow starts
   * as null, not Loading, because its type carries no ModelState.
   */
  override fun getSettingsViewModel(publishCoroutineScope: CoroutineScope): StateFlow<SettingsViewModel?> {
    return rawInterfaces
      .mapLatest(settingsViewModelModel(publishCoroutineScope, this))
      .stateIn(publishCoroutineScope, SharingStarted.Lazily, null)
  }

  /**
   * The transform comes from selfUpdateViewModelModel, which receives no arguments. Like the
   * settings flow, this one starts as null.
   */
  override fun getSelfUpdateViewModel(publishCoroutineScope: CoroutineScope): StateFlow<SelfUpdateViewModel?> {
    return rawInterfaces
      .mapLatest(selfUpdateViewModelModel())
      .stateIn(publishCoroutineScope, SharingStarted.Lazily, null)
  }

  /**
   * channelId, displayForUpdate, the publish scope and this manager are passed unchanged to
   * whatsNewInInstalledToolModel, which supplies the mapLatest transform.
   */
  override fun getWhatsNewInInstalledToolViewModel(
    channelId: ChannelId,
    displayForUpdate: Boolean,
    publishCoroutineScope: CoroutineScope
  ): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInInstalledToolViewModel>?> {
    return rawInterfaces
      .mapLatest(whatsNewInInstalledToolModel(channelId, displayForUpdate, publishCoroutineScope, this))
      .stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)
  }


  /**
   * Only distributionId, the publish scope and this manager reach whatsNewInAvailableToolModel.
   * The flow starts as Loading.
   */
  override fun getWhatsNewInAvailableToolViewModel(
    distributionId: DistributionId,
    toolName: String,
    publishCoroutineScope: CoroutineScope
  ): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInAvailableToolViewModel>?> {
    return rawInterfaces
      .mapLatest(
        whatsNewInAvailableToolModel(distributionId, publishCoroutineScope, this)
      )
      .stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)
  }

  /**
   * Every call returns the same shared instance, so all callers see one tool list model per
   * manager, unlike the per-call flows above.
   */
  override fun getToolsListViewModel(): StateFlow<ToolsListViewModel?> = toolListStateFlow

}
