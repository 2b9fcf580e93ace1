/*
 * Builds the view models that show and manage tools and settings for one remote development
 * environment, each derived from the environment's nullable raw interfaces flow. Every public
 * getter maps that flow with mapLatest, so each new interfaces value cancels any model still being
 * built and builds a fresh one from the new interfaces. The result is published through stateIn
 * with SharingStarted.Lazily, so nothing is built until the first collector appears, and sharing
 * then runs until the given scope ends. Most getters wrap the model in ModelState: Loading before
 * the first value, Error while the interfaces are null or construction throws, Success otherwise.
 * The tools list is shared per instance and remembers its last model across null emissions.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.EnvironmentViewManager.ModelState.Error
import com.jetbrains.toolbox.EnvironmentViewManager.ModelState.Success
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.RawInterfaces
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.EmptyLaunchRestrictionManager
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

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.job
import kotlinx.coroutines.plus

import org.tinylog.kotlin.Logger

/**
 * Implements EnvironmentViewManager for a single DevEnvironment, handing each collaborator through
 * to the view models it builds. Apart from toolListStateFlow, every getter returns a new StateFlow
 * per call, so two callers get two separate models.
 */
internal class EnvironmentViewManagerImpl(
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
    private val clock: Clock,
    private val applicationInfoService: ApplicationInfoService,
    private val terminalSettingsFactory: (CoroutineScope) -> SettingsViewModel.Terminal,
) : EnvironmentViewManager {

    /**
     * Source of every model here; each non-null value carries the services and connectionScope
     * used for one connection, and null means no usable interfaces at the moment.
     */
    private val rawInterfaces: StateFlow<RawInterfaces?> = environment.rawInterfaces
    /**
     * Passed to every view model and used to share the tools list flow, so those outlive any
     * single publishCoroutineScope.
     */
    private val environmentScope: CoroutineScope = environment.environmentScope

    /**
     * Written only by toolListStateFlow's transform and read there. It is returned while the
     * interfaces are null and seeds the installed and available lists of the next model.
     */
    private var lastKnownToolsViewModel: ToolsListViewModel? = null

    /**
     * Flow of the versions view for one tool. Example: with interfaces starting null and then
     * becoming R, a collector sees Loading, then Error("missing"), then Success with a model built
     * on R.
     */
    override fun getAvailableVersionView(
        toolId: ToolId,
        toolName: String,
        publishCoroutineScope: CoroutineScope
    ): StateFlow<EnvironmentViewManager.ModelState<ToolVersionsViewModel>> =
        rawInterfaces.mapLatest { rawInterfaces: RawInterfaces? ->
            try {
                // Missing interfaces end up as an Error state, not an exception, so the caller can
                // show it without touching the catch path.
                if (rawInterfaces == null) return@mapLatest Error("missing")
                // The true argument is passed the same way in the other remote tool models built
                // here. The tool state manager is bound to publishCoroutineScope, the caller's
                // scope.
                val remoteAvailableTwiViewModel = ToolVersionsViewModelImpl.create(
                    toolId, toolName, true, rawInterfaces.getToolStateManager(publishCoroutineScope),
                    uiLicenseAgreementManager, snackbarManager, toolInstallationDialog, i18nState, environmentScope
                )

                Success(remoteAvailableTwiViewModel)
            } catch (e: Exception) {
                // The catch takes every Exception, including the CancellationException that
                // mapLatest raises when a newer value arrives or the scope ends. ensureActive
                // rethrows in that case, so cancellation is neither logged nor turned into an
                // Error state.
                currentCoroutineContext().ensureActive()
                Logger.warn(e, "Failed to create the view model")
                Error("Failed to create the view model")
            }
        }.stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)

    /**
     * Same shape as getAvailableVersionView but builds the metadata view for a tool that is not
     * installed, from the same arguments.
     */
    override fun getAvailableToolMetaView(
        toolId: ToolId,
        toolName: String,
        publishCoroutineScope: CoroutineScope
    ): StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>> =
        rawInterfaces.mapLatest { rawInterfaces: RawInterfaces? ->
            try {
                // Null interfaces produce Error("missing"), not Loading, so Loading is only ever
                // the initial stateIn value.
                if (rawInterfaces == null) return@mapLatest Error("missing")
                val remoteAvailableTwiViewModel = AvailableToolMetaViewModelImpl.create(
                    toolId, toolName, true, rawInterfaces.getToolStateManager(publishCoroutineScope),
                    uiLicenseAgreementManager, snackbarManager, toolInstallationDialog, i18nState, environmentScope
                )

                Success(remoteAvailableTwiViewModel)
            } catch (e: Exception) {
                // Rethrows if the block was cancelled, so only real construction failures reach
                // the log below.
                currentCoroutineContext().ensureActive()
                Logger.warn(e, "Failed to create the view model")
                Error("Failed to create the view model")
            }
        }.stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)

    /**
     * Builds the metadata view for an installed tool, found by the channel id taken from data.
     */
    override fun getInstalledToolsMetaView(
        data: InstalledToolData,
        publishCoroutineScope: CoroutineScope
    ): StateFlow<EnvironmentViewManager.ModelState<InstalledToolMetaViewModel>> =
        rawInterfaces.mapLatest { rawInterfaces: RawInterfaces? ->
            try {
                if (rawInterfaces == null) return@mapLatest Error("missing")
                val channelId = data.channelId
                // These three managers are all bound to publishCoroutineScope, unlike the tools
                // list, which binds its settings and descriptor managers to the connection scope.
                val toolStateManager = rawInterfaces.getToolStateManager(publishCoroutineScope)
                // Taken from the environment itself, not from the raw interfaces, so it does not
                // change with each new interfaces value.
                val toolProcessManager = environment.toolProcessManager
                val toolSettingsManager = rawInterfaces.getToolSettingsManager(publishCoroutineScope)
                val environmentDescriptorManager = rawInterfaces.getEnvironmentDescriptorManager(publishCoroutineScope)
                // The built create takes the advanced IDE directory management flag here, as ToolViewManagerImpl passes it
                // (EnvironmentRole and SelfSettings.connectedToBackendRole are in no part).
                val advancedIDEDirectoryManagementEnabled = settingsManager.settings.mapState { it.internal.advancedIDEDirectoryManagementEnabled }
                // Argument order must match the factory's parameter order, because these are
                // positional; several neighbouring parameters are manager types that could be
                // swapped by mistake.
                val remote = InstalledToolMetaViewModelImpl.create(
                    channelId,
                    toolStateManager,
                    toolProcessManager,
                    toolSettingsManager,
                    enterpriseToolboxSettingsProvider,
                    environmentDescriptorManager,
                    osIntegrationManager,
                    snackbarManager,
                    toolInstallationDialog,
                    applicationInfoService,
                    terminalSettingsFactory,
                    advancedIDEDirectoryManagementEnabled,
                    i18nState,
                    environmentScope
                )

                Success(remote)
            } catch (e: Exception) {
                currentCoroutineContext().ensureActive()
                Logger.warn(e, "Failed to create the view model")
                Error("Failed to create the view model")
            }
        }.stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)

    /**
     * Builds the disk-usage view for leftover IDE directories from the remote disk usage service.
     * It gets both the environment scope and the caller's scope.
     */
    override fun getLeftoverIDEDirectoriesModel(publishCoroutineScope: CoroutineScope): StateFlow<EnvironmentViewManager.ModelState<LeftoverIDEDirectoriesViewModel>> =
        rawInterfaces.mapLatest { rawInterfaces: RawInterfaces? ->
            try {
                // Null interfaces give Error("missing") as in the other ModelState getters.
                if (rawInterfaces == null) return@mapLatest Error("missing")
                val diskUsageRemoteInterface = rawInterfaces.diskUsageService
                val viewModel = RemoteLeftoverIDEDirectoriesViewModel(
                    diskUsageRemoteInterface,
                    environmentScope,
                    publishCoroutineScope
                )

                Success(viewModel)
            } catch (e: Exception) {
                currentCoroutineContext().ensureActive()
                Logger.warn(e, "Failed to create the view model")
                Error("Failed to create the view model")
            }
        }.stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)

    /**
     * Unlike the ModelState getters, this flow holds the settings model itself. Null stands for
     * the initial state, missing interfaces and a failed build alike, so a collector cannot tell
     * these apart.
     */
    override fun getSettingsViewModel(publishCoroutineScope: CoroutineScope): StateFlow<SettingsViewModel?> =
        rawInterfaces.mapLatest { rawInterfaces: RawInterfaces? ->
            try {
                if (rawInterfaces == null) return@mapLatest null
                // Bound to the connection scope, so this manager follows the connection, not the
                // caller's scope.
                val environmentDescriptorManager = rawInterfaces.getEnvironmentDescriptorManager(rawInterfaces.connectionScope)
                // Settings view models live only as long as the current connection
                val connectionJob = Job(publishCoroutineScope.coroutineContext.job)
                // connectionJob is a child of the caller's job, so it ends when the caller's scope
                // ends. This handler also cancels it when the connection scope's job completes,
                // whichever comes first.
                rawInterfaces.connectionScope.coroutineContext.job.invokeOnCompletion { connectionJob.cancel() }
                // Adding the Job replaces the caller's Job in the context and keeps its other
                // elements. Coroutines the sub-models start in this scope are therefore cancelled
                // by either of the two triggers above.
                val combinedScope = (publishCoroutineScope + connectionJob)
                // The four section models below are built in this order and all receive
                // combinedScope, so they share one lifetime.
                val aboutEnvironmentViewModel = RemoteAboutEnvironmentViewModel(
                    rawInterfaces.settingsService,
                    rawInterfaces.remoteToolService,
                    i18nState,
                    environmentScope,
                    combinedScope
                )
                val toolsSettingsViewModel = RemoteToolsSettingsViewModel(
                    devEnvironmentId,
                    rawInterfaces.settingsService,
                    rawInterfaces.diskUsageService,
                    i18nState,
                    uiGlobalState,
                    environmentDescriptorManager,
                    environmentScope,
                    combinedScope
                )
                val advancedSettingsViewModel = RemoteAdvancedSettingsViewModel(
                    rawInterfaces.settingsService,
                    environmentDescriptorManager,
                    environmentScope,
                    combinedScope
                )
                val proxySettingsViewModel = RemoteProxySettingsViewModel(
                    rawInterfaces.settingsService,
                    environmentScope,
                    combinedScope,
                    rawInterfaces.remoteProxyPasswordStore
                )
                // The last expression of the try is the value the flow emits. availableSettings is
                // null when the environment has no view content config.
                RemoteSettingsViewModel(
                    devEnvironmentId,
                    environment.name,
                    environment.viewContentConfig?.availableSettings,
                    aboutEnvironmentViewModel,
                    toolsSettingsViewModel,
                    advancedSettingsViewModel,
                    proxySettingsViewModel,
                    remoteDevLogArchiveCollector,
                    environmentScope,
                )
            } catch (e: Exception) {
                currentCoroutineContext().ensureActive()
                Logger.warn(e, "Failed to create the view model")
                // Cancellation was rethrown above, so only a real failure lands here and the flow
                // emits null.
                null
            }
        }.stateIn(publishCoroutineScope, SharingStarted.Lazily, null)


    /**
     * Null while disconnected; a connected environment gets a model that offers no self-update
     * (the settings list shows its sections only next to a self-update model).
     */
    override fun getSelfUpdateViewModel(publishCoroutineScope: CoroutineScope): StateFlow<SelfUpdateViewModel?> = rawInterfaces.mapLatest<RawInterfaces?, SelfUpdateViewModel?> {
        // The explicit type arguments on mapLatest make the element type nullable, so both null
        // and RemoteSelfUpdateViewModel fit. A new model is built for each non-null interfaces
        // value.
        it?.let { RemoteSelfUpdateViewModel() }
    }.stateIn(publishCoroutineScope, SharingStarted.Lazily, null)


    /**
     * Builds the what's-new view for an installed channel. displayForUpdate is passed straight to
     * the factory, and both managers are bound to the caller's scope.
     */
    override fun getWhatsNewInInstalledToolViewModel(
        channelId: ChannelId,
        displayForUpdate: Boolean,
        publishCoroutineScope: CoroutineScope
    ): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInInstalledToolViewModel>> =
        rawInterfaces.mapLatest { rawInterfaces: RawInterfaces? ->
            try {
                // Null interfaces give Error("missing").
                if (rawInterfaces == null) return@mapLatest Error("missing")
                val remoteInstalledWhatsNewViewModel = WhatsNewInInstalledToolViewModelImpl.create(
                    channelId, displayForUpdate, rawInterfaces.getToolStateManager(publishCoroutineScope),
                    rawInterfaces.getToolSettingsManager(publishCoroutineScope), i18nState, environmentScope
                )

                Success(remoteInstalledWhatsNewViewModel)
            } catch (e: Exception) {
                // Rethrows on cancellation, so a superseded build does not log a warning.
                currentCoroutineContext().ensureActive()
                Logger.warn(e, "Failed to create the view model")
                Error("Failed to create the view model")
            }
        }.stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)

    /**
     * Builds the what's-new view for a distribution that is not installed. toolName is accepted
     * but not passed to the factory.
     */
    override fun getWhatsNewInAvailableToolViewModel(
        distributionId: DistributionId,
        toolName: String,
        publishCoroutineScope: CoroutineScope
    ): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInAvailableToolViewModel>> =
        rawInterfaces.mapLatest { rawInterfaces: RawInterfaces? ->
            try {
                // Null interfaces give Error("missing").
                if (rawInterfaces == null) return@mapLatest Error("missing")
                val remoteAvailableWhatsNewViewModel = WhatsNewInAvailableToolViewModelImpl.create(
                    distributionId, rawInterfaces.getToolStateManager(publishCoroutineScope),
                    uiLicenseAgreementManager, snackbarManager, toolInstallationDialog, i18nState, environmentScope
                )

                Success(remoteAvailableWhatsNewViewModel)
            } catch (e: Exception) {
                // Rethrows on cancellation, keeping superseded builds out of the log.
                currentCoroutineContext().ensureActive()
                Logger.warn(e, "Failed to create the view model")
                Error("Failed to create the view model")
            }
        }.stateIn(publishCoroutineScope, SharingStarted.Lazily, EnvironmentViewManager.ModelState.Loading)

    /**
     * A single tools list flow per instance, shared in environmentScope. Example: interfaces emit
     * null, A, null, B. The flow emits null, then model M1 built on A, then M1 again because it is
     * remembered, then M2 built on B, which starts from M1's current installed and available
     * values.
     */
    private val toolListStateFlow = rawInterfaces.mapLatest { rawInterfaces: RawInterfaces? ->
        try {
            // While the interfaces are null the last model stays visible, not null; before any
            // model has been built this is still null.
            if (rawInterfaces == null) return@mapLatest lastKnownToolsViewModel
            // The tool state manager is bound to environmentScope, while the settings and
            // descriptor managers below are bound to the connection scope.
            val toolStateManagerRemoteInterface = rawInterfaces.getToolStateManager(environmentScope)
            // Read once per build, so a change in enterprise connection only takes effect when the
            // interfaces emit again.
            val enterpriseConfigInUse = enterpriseConfigManager.isConnected
            val toolProcessManager = environment.toolProcessManager
            val toolSettingsInterface = rawInterfaces.getToolSettingsManager(rawInterfaces.connectionScope)
            val toolLaunchManagerInterface = rawInterfaces.toolLaunchManager
            val environmentDescriptorManager = rawInterfaces.getEnvironmentDescriptorManager(rawInterfaces.connectionScope)
            // The model's coroutineScope is the connection scope, so its work stops with that
            // connection, while lastKnownToolsViewModel keeps the object itself.
            val toolsListViewModel = ToolsListViewModelImpl(
                true,
                toolStateManagerRemoteInterface,
                enterpriseConfigInUse,
                toolSettingsInterface,
                toolProcessManager,
                toolLaunchManagerInterface,
                applicationsRefresher,
                osIntegrationManager,
                snackbarManager,
                settingsManager,
                environmentDescriptorManager,
                uiLicenseAgreementManager,
                EmptyLaunchRestrictionManager(),
                toolInstallationDialog,
                null,
                productLicenseProvider = productLicenseProvider,
                clock = clock,
                i18n = i18nState,
                coroutineScope = rawInterfaces.connectionScope,
                initInstalledToolsList = (lastKnownToolsViewModel?.installed?.value ?: DisplayedInstalledTools.StillLoading),
                initAvailable = lastKnownToolsViewModel?.available?.value ?: DisplayedAvailable.StillLoading

            )
            // Set only after a successful build. A failed build leaves the earlier model here,
            // while the flow itself emits null.
            lastKnownToolsViewModel = toolsListViewModel
            toolsListViewModel
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            Logger.warn(e, "Failed to create the view model")
            // Cancellation was rethrown above, so this null marks a real failure and replaces
            // whatever model was shown.
            null
        }
    }.stateIn(environmentScope, SharingStarted.Lazily, null)

    /**
     * Returns the same shared flow on every access, so all callers see one tools list model,
     * unlike the per-call getters above.
     */
    override val toolsListViewModel: StateFlow<ToolsListViewModel?> get() = toolListStateFlow

}
