/*
 * Builds the view models for one remote development environment from that environment's changing
 * set of connection interfaces. Each getter maps the environment's flow of nullable RawInterfaces
 * through mapLatest, so a fresh model is built for each new value and a build still running for an
 * older value is cancelled. A null value means no connection: it becomes an Error state, a plain
 * null, or, for the tools list, the last model built. Each getter's flow is shared lazily in the
 * caller's publish scope, starting at Loading or null. The tools list is the only flow held as a
 * field, and it lives in the environment scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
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
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.provider.ProductLicenseProvider
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.diskUsage.LeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.diskUsage.remote.RemoteLeftoverIDEDirectoriesViewModel
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.job
import kotlinx.coroutines.plus
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.datetime.Clock

/**
 * Global managers are passed straight into every model built here. The environment-specific ones
 * come from the RawInterfaces of the connection that is current when a model is built.
 */
class EnvironmentViewManagerImpl(
    // raw environment
    private val devEnvironmentId: DevEnvironmentId,
    private val environment: DevEnvironment,

    // global stuff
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
    private val clock: Clock,
    ) : EnvironmentViewManager {

    /**
     * This is a flow of nullable RawInterfaces, and every getter below maps it. It must be
     * initialised before toolListStateFlow, because Kotlin runs property initialisers in textual
     * order.
     */
    private val rawInterfaces = environment.rawInterfaces
    /**
     * This scope belongs to the environment rather than to a single connection. Models use it for
     * work that should outlive one connection or one view.
     */
    private val environmentScope = environment.environmentScope

    // last built tools list; returned while disconnected and used to seed the lists of the next one
    private var lastKnownToolsViewModel: ToolsListViewModel? = null

    /**
     * Every call builds a new StateFlow, and nothing is cached between calls. Two calls for the
     * same tool therefore create two separate models for each connection.
     */
    override fun getAvailableVersionView(
        toolId: ApplicationType,
        toolName: String,
        publishCoroutineScope: CoroutineScope
    ): StateFlow<EnvironmentViewManager.ModelState<ToolVersionsViewModel>> {
        // Because of mapLatest, a model is rebuilt when the connection changes, and a build for a
        // replaced connection is abandoned.
        return rawInterfaces.mapLatest { rawEnvironment: RawInterfaces? ->
            if (rawEnvironment == null) {
                // Without a connection the view gets an Error state rather than falling back to an
                // older model.
                return@mapLatest EnvironmentViewManager.ModelState.Error("missing")
            }

            // Both managers are bound to the connection scope, so their work ends with that
            // connection.
            val toolStateManager: ToolStateManager = rawEnvironment.getToolStateManager(rawEnvironment.connectionScope)
            val toolSettingsManager: ToolSettingsManager =
                rawEnvironment.getToolSettingsManager(rawEnvironment.connectionScope)

            // The version model gets the whole environment, the publish scope as its context and
            // the environment scope. It is built once per connection value.
            EnvironmentViewManager.ModelState.Success(
                ToolVersionsViewModelImpl(
                    toolId = toolId,
                    toolStateManager = toolStateManager,
                    toolName = toolName,
                    toolSettingsManager = toolSettingsManager,
                    rawEnvironment = environment,
                    coroutineContext = publishCoroutineScope,
                    environmentScope = environmentScope
                )
            )
        }.stateIn(
            publishCoroutineScope,
            SharingStarted.Lazily,
            EnvironmentViewManager.ModelState.Loading
        )
    }

    /**
     * This works like getAvailableVersionView but builds a metadata model. The flow starts as
     * Loading until rawInterfaces emits its first value.
     */
    override fun getAvailableToolMetaView(
        toolId: ApplicationType,
        toolName: String,
        publishCoroutineScope: CoroutineScope
    ): StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>> {
        // A new model is created for each connection, and any model built for an earlier
        // connection stays with whoever still holds it.
        return rawInterfaces.mapLatest { rawEnvironment: RawInterfaces? ->
            if (rawEnvironment == null) {
                return@mapLatest EnvironmentViewManager.ModelState.Error("missing")
            }
            // Both managers come from the connection scope, so they stop when that connection's
            // scope completes.
            val toolStateManager: ToolStateManager = rawEnvironment.getToolStateManager(rawEnvironment.connectionScope)
            // The descriptor manager is also obtained per connection from the same RawInterfaces
            // instance.
            val environmentDescriptorManager: EnvironmentDescriptorManager =
                rawEnvironment.getEnvironmentDescriptorManager(rawEnvironment.connectionScope)

            // The model is published in the caller's scope, but its in-progress work runs in the
            // environment scope.
            EnvironmentViewManager.ModelState.Success(
                AvailableToolMetaViewModelImpl(
                    toolId = toolId,
                    toolName = toolName,
                    toolStateManager = toolStateManager,
                    scope = publishCoroutineScope,
                    inProgressCoroutineScope = this@EnvironmentViewManagerImpl.environment.environmentScope,
                    osIntegrationManager = osIntegrationManager,
                    snackbarManager = snackbarManager,
                    i18nState = i18nState,
                    environmentDescriptorManager = environmentDescriptorManager
                )
            )
        }.stateIn(
            publishCoroutineScope,
            SharingStarted.Lazily,
            EnvironmentViewManager.ModelState.Loading
        )
    }

    /**
     * Unlike the two getters above, this one binds every manager to the caller's publish scope
     * instead of the connection scope.
     */
    override fun getInstalledToolsMetaView(
        data: InstalledToolData,
        publishCoroutineScope: CoroutineScope
    ): StateFlow<EnvironmentViewManager.ModelState<InstalledToolMetaViewModel>> {
        // The flow emits an Error state while disconnected and a new model for each new
        // connection.
        return rawInterfaces.mapLatest { rawEnvironment: RawInterfaces? ->
            if (rawEnvironment == null) {
                return@mapLatest EnvironmentViewManager.ModelState.Error("missing")
            }
            // The model is built through a factory rather than a constructor. Its channel comes
            // from the given InstalledToolData.
            val model = InstalledToolMetaViewModelImpl.create(
                channelId = data.channelId,
                toolStateManager = rawEnvironment.getToolStateManager(publishCoroutineScope),
                toolSettingsManager = rawEnvironment.getToolSettingsManager(publishCoroutineScope),
                enterpriseToolboxSettingsProvider = enterpriseToolboxSettingsProvider,
                environmentDescriptorManager = rawEnvironment.getEnvironmentDescriptorManager(publishCoroutineScope),
                osIntegrationManager = osIntegrationManager,
                i18nState = i18nState,
                snackbarManager = snackbarManager,
                toolInstallationDialog = toolInstallationDialog,
                showDeprecatedVersions = settingsManager.settings.mapLatest { it.showDeprecatedVersions }
                    .stateIn(publishCoroutineScope, SharingStarted.Lazily, false),
                environmentScope = environmentScope
            )
            // A successful build is wrapped so the view can tell it apart from Loading and Error.
            EnvironmentViewManager.ModelState.Success(model)
        }.stateIn(
            publishCoroutineScope,
            SharingStarted.Lazily,
            EnvironmentViewManager.ModelState.Loading
        )
    }

    /**
     * This exposes a disk-usage model for leftover IDE directories on the remote side. Each call
     * builds its own flow.
     */
    override fun getLeftoverIDEDirectoriesModel(publishCoroutineScope: CoroutineScope):
            StateFlow<EnvironmentViewManager.ModelState<LeftoverIDEDirectoriesViewModel>> {
        // Each connection value produces a new model that wraps that connection's disk usage
        // service.
        return rawInterfaces.mapLatest { rawEnvironment: RawInterfaces? ->
            if (rawEnvironment == null) {
                // While disconnected the view gets an Error state, and the flow starts at Loading.
                return@mapLatest EnvironmentViewManager.ModelState.Error("missing")
            }

            // Background work runs in the environment scope, while the model is published in the
            // caller's scope.
            return@mapLatest EnvironmentViewManager.ModelState.Success(
                RemoteLeftoverIDEDirectoriesViewModel(
                    diskUsageService = rawEnvironment.diskUsageService,
                    environmentScope = environmentScope,
                    coroutineScope = publishCoroutineScope
                )
            )
        }
            .stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)
    }

    /**
     * This returns null, not an Error state, both before any connection value arrives and while
     * disconnected.
     */
    override fun getSettingsViewModel(publishCoroutineScope: CoroutineScope): StateFlow<SettingsViewModel?> {
        // The lambda parameter is the nullable RawInterfaces of the current connection.
        return rawInterfaces.mapLatest { it: RawInterfaces? ->
            if (it == null) {
                // A null emitted here replaces any settings model published for a previous
                // connection.
                return@mapLatest null
            }

            // One descriptor manager, bound to the connection scope, is shared by the tools and
            // advanced sub-models.
            val environmentDescriptorManager: EnvironmentDescriptorManager =
                it.getEnvironmentDescriptorManager(it.connectionScope)

            // the settings view models are cancelled once the connection they were built for completes
            val connectionJob = Job(publishCoroutineScope.coroutineContext.job)
            // Reading .job throws if the scope's context has no Job. Both publishCoroutineScope
            // and the connection scope must therefore carry one. The new job is a child of the
            // publish scope, so it is also cancelled when that scope ends.
            it.connectionScope.coroutineContext.job.invokeOnCompletion { ex ->
                connectionJob.cancel()
            }
            // Adding the job to the scope gives a scope whose Job is connectionJob. The four
            // sub-models run under it and stop when either the connection or the publish scope
            // ends.
            val parentJob = publishCoroutineScope + connectionJob

            // The proxy modes offered come from the environment's view content config and are null
            // when there is no config. Every sub-model reads from the same settings service of
            // this connection.
            RemoteSettingsViewModel(
                devEnvironmentId = devEnvironmentId,
                environmentName = environment.name,
                selectableProxyModes = environment.viewContentConfig?.availableSettings,
                aboutEnvironmentVM = RemoteAboutEnvironmentViewModel(
                    it.settingsService,
                    it.remoteToolService,
                    i18nState,
                    environmentScope,
                    parentJob
                ),
                toolsVM = RemoteToolsSettingsViewModel(
                    devEnvironmentId = devEnvironmentId,
                    settingsService = it.settingsService,
                    diskUsageService = it.diskUsageService,
                    i18nState = i18nState,
                    uiGlobalState = uiGlobalState,
                    environmentDescriptorManager = environmentDescriptorManager,
                    environmentScope = environmentScope,
                    coroutineScope = parentJob
                ),
                advanced = RemoteAdvancedSettingsViewModel(
                    settings = it.settingsService,
                    environmentDescriptorManager = environmentDescriptorManager,
                    environmentScope = environmentScope,
                    coroutineScope = parentJob
                ),
                proxy = RemoteProxySettingsViewModel(
                    it.settingsService,
                    environmentScope,
                    parentJob,
                    it.remoteProxyPasswordStore
                ),
                logsCollector = remoteDevLogArchiveCollector,
                environmentScope = environmentScope
            )

        }.stateIn(publishCoroutineScope, SharingStarted.Lazily, null)
    }

    /**
     * No self-update model is offered for this environment.
     */
    override fun getSelfUpdateViewModel(publishCoroutineScope: CoroutineScope): StateFlow<SelfUpdateViewModel?> {
        // Every upstream value maps to null, so the resulting flow stays null whatever the
        // connection state.
        return rawInterfaces.mapLatest {
            null
        }.stateIn(publishCoroutineScope, SharingStarted.Lazily, null)
    }

    /**
     * The channel and the update-display flag are fixed for the life of the flow. Only the
     * connection can change it.
     */
    override fun getWhatsNewInInstalledToolViewModel(
        channelId: ChannelId,
        displayForUpdate: Boolean,
        publishCoroutineScope: CoroutineScope
    ): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInInstalledToolViewModel>> {
        // While disconnected the flow is an Error state, and a new model is built for each
        // connection.
        return rawInterfaces.mapLatest { rawEnvironment: RawInterfaces? ->
            if (rawEnvironment == null) {
                // Before rawInterfaces emits anything, the flow is still Loading.
                return@mapLatest EnvironmentViewManager.ModelState.Error("missing")
            }
            // The state manager is tied to the caller's publish scope rather than the connection
            // scope.
            EnvironmentViewManager.ModelState.Success(
                WhatsNewInInstalledToolViewModelImpl(
                    channelId = channelId,
                    displayForUpdate = displayForUpdate,
                    toolStateManager = rawEnvironment.getToolStateManager(publishCoroutineScope),
                    i18nState = i18nState,
                    coroutineScope = publishCoroutineScope
                )
            )
        }.stateIn(
            publishCoroutineScope,
            SharingStarted.Lazily,
            EnvironmentViewManager.ModelState.Loading
        )
    }

    /**
     * This works like the installed variant but is keyed by distribution id. The tool name is
     * accepted here but not passed to the model.
     */
    override fun getWhatsNewInAvailableToolViewModel(
        distributionId: DistributionId,
        toolName: String,
        publishCoroutineScope: CoroutineScope
    ): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInAvailableToolViewModel>> {
        // A new model is built for each non-null connection value.
        return rawInterfaces.mapLatest { rawEnvironment: RawInterfaces? ->
            if (rawEnvironment == null) {
                // With no connection the view gets an Error state.
                return@mapLatest EnvironmentViewManager.ModelState.Error("missing")
            }
            // Both the model and its state manager live in the caller's publish scope.
            EnvironmentViewManager.ModelState.Success(
                WhatsNewInAvailableToolViewModelImpl(
                    distributionId = distributionId,
                    toolStateManager = rawEnvironment.getToolStateManager(publishCoroutineScope),
                    i18nState = i18nState,
                    coroutineScope = publishCoroutineScope
                )
            )
        }.stateIn(
            publishCoroutineScope,
            SharingStarted.Lazily,
            EnvironmentViewManager.ModelState.Loading
        )
    }


    /**
     * This is one shared flow for the whole object, started by the first collector and kept for as
     * long as the environment scope lives. Example: on the first connection the model starts with
     * both lists StillLoading. After a disconnect that same model is emitted again. On the next
     * connection a new model starts with whatever lists the old one held at that moment.
     */
    private val toolListStateFlow = rawInterfaces.mapLatest { rawInterfaces ->
        if (rawInterfaces == null) {
            // Before the first connection this is null, so the flow keeps emitting null.
            return@mapLatest lastKnownToolsViewModel
        } else {
            // The managers for this model are bound to the new connection's scope.
            val toolStateManager = rawInterfaces.getToolStateManager(rawInterfaces.connectionScope)
            // This value is read once per model built and is not updated if it later changes.
            val connected = isConnected(enterpriseConfigManager)
            // The process manager comes from the environment and not from the connection, so it is
            // the same across connections.
            val toolProcessManager: ToolProcessManager = environment.toolProcessManager
            // The settings manager is bound to the connection scope, like the state manager.
            val toolSettingsManager = rawInterfaces.getToolSettingsManager(rawInterfaces.connectionScope)
            // The launch manager is taken as a property of the current connection.
            val toolLaunchManager: ToolLaunchManager = rawInterfaces.toolLaunchManager
            // The list is marked remote and has no launch restrictions. Its environment scope is
            // the connection scope, so its work ends with that connection.
            val installedToolsModel = ToolsListViewModelImpl(
                isRemoteEnv = true,
                toolStateManager = toolStateManager,
                isFullSupportForEnterpriseSettingsPlugin = connected,
                toolSettingsManager = toolSettingsManager,
                toolProcessManager = toolProcessManager,
                toolLaunchManager = toolLaunchManager,
                applicationsRefresher = applicationsRefresher,
                osIntegrationManager = osIntegrationManager,
                snackbarManager = snackbarManager,
                settingsManager = settingsManager,
                environmentDescriptorManager = rawInterfaces.getEnvironmentDescriptorManager(rawInterfaces.connectionScope),
                uiLicenseAgreementManager = uiLicenseAgreementManager,
                launchRestrictionManager = EmptyLaunchRestrictionManager(),
                toolInstallationDialog = toolInstallationDialog,
                uiDetailsSettingsManager = null,
                productLicenseProvider = productLicenseProvider,
                clock = clock,
                i18nState = i18nState,
                environmentScope = rawInterfaces.connectionScope,
                installedTools = lastKnownToolsViewModel?.installed?.value ?: DisplayedInstalledTools.StillLoading,
                availableTools = lastKnownToolsViewModel?.available?.value ?: DisplayedAvailable.StillLoading,
            )
            // This must happen before the model is emitted, so that a later disconnect or
            // reconnect sees this model.
            lastKnownToolsViewModel = installedToolsModel

            // This model becomes the flow's new value.
            installedToolsModel
        }
    }.stateIn(environmentScope, SharingStarted.Lazily, null)

    /**
     * Every caller gets the same flow instance, so all views share one tools-list model per
     * connection.
     */
    override fun getToolsListViewModel(): StateFlow<ToolsListViewModel?> {
        return toolListStateFlow
    }
}
