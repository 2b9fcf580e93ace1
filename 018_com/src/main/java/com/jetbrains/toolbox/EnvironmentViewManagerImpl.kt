/*
 * Turns the environment's stream of raw remote interfaces into view models for the tools list,
 * tool details, settings, disk-usage and self-update screens. Every getter derives its result from
 * rawInterfaces, where a null value means no connection. On null, the mapState getters emit null,
 * the installed-tool getter emits Error, and the tools list keeps its previous view model.
 * Per-view flows are created on each call, shared in the caller's publishCoroutineScope, and start
 * as Loading. The tools list flow is built once, shared in environmentScope and returned to every
 * caller. Its mapping is the only code that writes the mutable field lastKnownToolsViewModel.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.gateway.DevEnvironment
import com.jetbrains.toolbox.gateway.DevEnvironmentId
import com.jetbrains.toolbox.gateway.log.RemoteDevLogArchiveCollector
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.EmptyLaunchRestrictionManager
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
import com.jetbrains.toolbox.viewmodel.tools.impl.InstalledToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolsListViewModelImpl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn

import name.kropp.kotlinx.gettext.I18n

/**
 * Receives the environment and the shared managers through its constructor. Connection-specific
 * services are not held as fields; they are fetched from the current raw interfaces each time a
 * value is mapped.
 */
class EnvironmentViewManagerImpl(
    private val devEnvironmentId: DevEnvironmentId,
    private val environment: DevEnvironment,
    private val snackbarManager: SnackbarManager,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    private val remoteDevLogArchiveCollector: RemoteDevLogArchiveCollector,
    private val osIntegrationManager: OSIntegrationManager,
    private val settingsManager: SettingsManager,
    private val toolInstallationDialog: ToolInstallationDialog,
    private val i18nState: StateFlow<I18n>,
    private val uiGlobalState: UIGlobalState,
    private val licenseInfoProvider: LicenseInfoProvider,
) : EnvironmentViewManager {
    /**
     * Nullable stream of connection interfaces that every getter maps over, so each new non-null
     * value rebuilds the view models that depend on it.
     */
    private val rawInterfaces = environment.rawInterfaces
    /**
     * Long-lived scope of the environment, handed to view models next to the requesting view's own
     * scope.
     */
    private val environmentScope = environment.environmentScope


    /**
     * Most recent tools list view model, read and written only inside the toolListStateFlow
     * mapping. It is the fallback while disconnected and the seed for the next list's initial
     * contents.
     */
    private var lastKnownToolsViewModel: ToolsListViewModel? = null
    /**
     * mapLatest cancels an unfinished mapping when a newer value arrives, so only the newest
     * connection's list is stored. Example: values A, null, B give a list for A, that same list
     * again, then a new list for B seeded with A's loaded data. With SharingStarted.Lazily and a
     * null initial value, mapping starts at the first subscriber.
     */
    private val toolListStateFlow = rawInterfaces.mapLatest {
        val currentRawInterfaces = it
        // A null value means the connection is gone, so no services can be fetched.
        if (currentRawInterfaces == null) {
            // While disconnected, keep exposing the last built list
            lastKnownToolsViewModel
        } else {
            // Services are obtained in the connection's own scope, so they are tied to the
            // connection that produced them. The installed and available seeds reuse the previous
            // list's values only when they are the displayed types. Otherwise they start at
            // StillLoading, so a rebuilt list starts from the last shown data where it exists.
            val vm = ToolsListViewModelImpl(
                applicable = true,
                toolStateManager = currentRawInterfaces.getToolStateManager(currentRawInterfaces.connectionScope),
                toolUpdatesAvailable = SingleStateFlow(false),
                toolSettingsManager = currentRawInterfaces.getToolSettingsManager(currentRawInterfaces.connectionScope),
                toolProcessManager = environment.toolProcessManager,
                toolLaunchManager = currentRawInterfaces.getToolLaunchManager(),
                osIntegrationManager = osIntegrationManager,
                snackbarManager = snackbarManager,
                settingsManager = settingsManager,
                environmentDescriptorManager = currentRawInterfaces.getEnvironmentDescriptorManager(currentRawInterfaces.connectionScope),
                uiLicenseAgreementManager = uiLicenseAgreementManager,
                launchRestrictionManager = EmptyLaunchRestrictionManager(),
                toolInstallationManager = toolInstallationDialog,
                licenseInfoProvider = licenseInfoProvider,
                i18nState = i18nState,
                environmentScope = environmentScope,
                installedTools = (lastKnownToolsViewModel?.installed?.value as? DisplayedInstalledTools) ?: DisplayedInstalledTools.StillLoading,
                availableTools = (lastKnownToolsViewModel?.available?.value as? DisplayedAvailable) ?: DisplayedAvailable.StillLoading,
            )
            // Stored before returning, so the next null value can fall back to it and the next
            // connection can seed from it.
            this.lastKnownToolsViewModel = vm

            vm
        }
    }.stateIn(environmentScope, SharingStarted.Lazily, null)

    /**
     * Each call builds a new flow over rawInterfaces in the caller's scope. It shows Loading until
     * the first value is mapped. With Lazily it starts on the first subscription and keeps running
     * until publishCoroutineScope ends.
     */
    override fun getAvailableVersionView(
        toolId: String,
        toolName: String,
        publishCoroutineScope: CoroutineScope,
    ): StateFlow<EnvironmentViewManager.ModelState<ToolVersionsViewModel>> =
        rawInterfaces.mapLatest(
            availableVersionViewTransform(
                toolId,
                toolName,
                publishCoroutineScope,
                this,
            )
        ).stateIn(
            publishCoroutineScope,
            SharingStarted.Lazily,
            EnvironmentViewManager.ModelState.Loading
        )

    /**
     * Same pattern as the versions view. The tool identity and this manager itself are handed to
     * the available-tool metadata transform.
     */
    override fun getAvailableToolMetaView(
        toolId: String,
        toolName: String,
        publishCoroutineScope: CoroutineScope,
    ): StateFlow<EnvironmentViewManager.ModelState<AvailableToolMetaViewModel>> =
        rawInterfaces.mapLatest(
            availableToolMetaViewTransform(
                toolId,
                toolName,
                publishCoroutineScope,
                this
            )
        ).stateIn(
            publishCoroutineScope,
            SharingStarted.Lazily,
            EnvironmentViewManager.ModelState.Loading
        )

    /**
     * Unlike the tools list, a disconnect replaces the model with an error rather than keeping the
     * old one. Each new connection builds a fresh model.
     */
    override fun getInstalledToolsMetaView(
        data: InstalledToolData,
        publishCoroutineScope: CoroutineScope,
    ): StateFlow<EnvironmentViewManager.ModelState<InstalledToolMetaViewModel>> {
        // Services here are obtained with publishCoroutineScope rather than the connection scope,
        // so their lifetime follows the requesting view.
        return rawInterfaces.mapLatest {
            val currentRawInterfaces = it
            val model = if (currentRawInterfaces == null)
                // Loading is replaced by this fixed error as soon as the first null value is
                // mapped.
                EnvironmentViewManager.ModelState.Error("missing")
            else
                EnvironmentViewManager.ModelState.Success(
                    InstalledToolMetaViewModelImpl.create(
                        channelId = data.channelId,
                        toolStateManager = currentRawInterfaces.getToolStateManager(publishCoroutineScope),
                        toolSettingsManager = currentRawInterfaces.getToolSettingsManager(publishCoroutineScope),
                        environmentDescriptorManager = currentRawInterfaces.getEnvironmentDescriptorManager(
                            publishCoroutineScope
                        ),
                        toolManager = osIntegrationManager,
                        i18nState = i18nState,
                        snackbarManager = snackbarManager,
                        toolInstallationManager = toolInstallationDialog,
                        advancedIDEDirectoryManagementEnabled = settingsManager.settings.mapState {
                            // A derived flow of a single internal settings flag, so the model
                            // follows changes to that flag without being rebuilt.
                            it.internal.advancedIDEDirectoryManagementEnabled
                        },
                        toolStateFlow = environmentScope
                    )
                )
            model
        }.stateIn(
            publishCoroutineScope,
            SharingStarted.Lazily,
            EnvironmentViewManager.ModelState.Loading
        )
    }

    /**
     * A synchronous mapState mapping. It gives null while disconnected; otherwise it gives a
     * disk-usage model built from the connection's service, the environment scope and the view's
     * scope.
     */
    override fun getLeftoverIDEDirectoriesModel(publishCoroutineScope: CoroutineScope): StateFlow<LeftoverIDEDirectoriesViewModel?> {
        return rawInterfaces.mapState {
            val currentRawInterfaces = it
            if (currentRawInterfaces == null)
                null
            else
                RemoteLeftoverIDEDirectoriesViewModel(
                    diskUsageService = currentRawInterfaces.getDiskUsageService(),
                    environmentScope = environmentScope,
                    viewScope = publishCoroutineScope
                )
        }
    }

    /**
     * Returns null while disconnected. Otherwise it assembles the remote settings screen from
     * per-section models that all read the same connection's settings service.
     */
    override fun getSettingsViewModel(publishCoroutineScope: CoroutineScope): StateFlow<SettingsViewModel?> {
        return rawInterfaces.mapState {
            val currentRawInterfaces = it
            if (currentRawInterfaces == null)
                null
            else {
                // Created once per mapping and passed to both the tools and the advanced settings
                // models, so they share one descriptor manager tied to the connection scope.
                val environmentDescriptorManager = currentRawInterfaces.getEnvironmentDescriptorManager(
                    currentRawInterfaces.connectionScope
                )

                // availableSettings is passed through as null when the environment has no
                // viewContentConfig.
                RemoteSettingsViewModel(
                    devEnvironmentId = devEnvironmentId,
                    environmentName = environment.name,
                    availableSettings = environment.viewContentConfig?.availableSettings,
                    aboutEnvironmentViewModel = RemoteAboutEnvironmentViewModel(
                        settingsService = currentRawInterfaces.getSettingsService(),
                        environmentScope = environmentScope
                    ),
                    toolsViewModel = RemoteToolsSettingsViewModel(
                        devEnvironmentId = devEnvironmentId,
                        settingsService = currentRawInterfaces.getSettingsService(),
                        diskUsageService = currentRawInterfaces.getDiskUsageService(),
                        i18nState = i18nState,
                        uiGlobalState = uiGlobalState,
                        environmentDescriptorManager = environmentDescriptorManager,
                        environmentScope = environmentScope,
                        viewScope = publishCoroutineScope
                    ),
                    advancedSettingsViewModel = RemoteAdvancedSettingsViewModel(
                        settingsService = currentRawInterfaces.getSettingsService(),
                        environmentDescriptorManager = environmentDescriptorManager,
                        environmentScope = environmentScope,
                        viewComponentScope = publishCoroutineScope
                    ),
                    proxyViewModel = RemoteProxySettingsViewModel(
                        settingsService = currentRawInterfaces.getSettingsService(),
                        environmentScope = environmentScope,
                        viewComponentScope = publishCoroutineScope,
                        proxyPasswordStore = currentRawInterfaces.getRemoteProxyPasswordStore()
                    ),
                    remoteDevLogArchiveCollector = remoteDevLogArchiveCollector,
                    environmentScope = environmentScope,
                )
            }
        }
    }

    /**
     * Non-null only while connected. The remote model is built without any connection services.
     */
    override fun getSelfUpdateViewModel(publishCoroutineScope: CoroutineScope): StateFlow<SelfUpdateViewModel?> {
        return rawInterfaces.mapState {
            val currentRawInterfaces = it
            if (currentRawInterfaces == null)
                null
            else
                RemoteSelfUpdateViewModel()
        }
    }

    /**
     * Same Loading-first pattern as the other ModelState getters. The channel id and
     * displayForUpdate go to the installed-tool what's-new transform.
     */
    override fun getWhatsNewInInstalledToolViewModel(
        channelId: String,
        displayForUpdate: Boolean,
        publishCoroutineScope: CoroutineScope,
    ): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInInstalledToolViewModel>> =
        rawInterfaces.mapLatest(
            whatsNewInInstalledToolViewTransform(
                channelId,
                displayForUpdate,
                publishCoroutineScope,
                this
            )
        ).stateIn(
            publishCoroutineScope,
            SharingStarted.Lazily,
            EnvironmentViewManager.ModelState.Loading
        )

    /**
     * Same pattern; the distribution id, the caller's scope and this manager go to the
     * available-tool what's-new transform.
     */
    override fun getWhatsNewInAvailableToolViewModel(
        distributionId: DistributionId,
        toolName: String,
        publishCoroutineScope: CoroutineScope,
    ): StateFlow<EnvironmentViewManager.ModelState<WhatsNewInAvailableToolViewModel>> =
        rawInterfaces.mapLatest(
            whatsNewInAvailableToolViewTransform(
                distributionId,
                publishCoroutineScope,
                this
            )
        ).stateIn(
            publishCoroutineScope,
            SharingStarted.Lazily,
            EnvironmentViewManager.ModelState.Loading
        )

    /**
     * Returns the one shared flow instead of building a new one, so every caller observes the same
     * view model instance. The value is null until the first mapping completes.
     */
    override fun getToolsListViewModel(): StateFlow<ToolsListViewModel?> {
        return toolListStateFlow
    }
}
