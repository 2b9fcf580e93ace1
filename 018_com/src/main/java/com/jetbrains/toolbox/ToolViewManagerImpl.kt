/*
 * Builds the view models behind the tool screens: the tools list, per-tool metadata and versions,
 * what's-new views, license agreements, install proposals and the kitchen-sink view. Each factory
 * method creates a fresh view model from the injected managers on every call and caches nothing.
 * One UILicenseAgreementManager and one ToolInstallationDialog are created with the manager and
 * handed to every view model that needs them, so those share state. Lookups by ApplicationType
 * read the current availableTools snapshot, and most factories block the calling thread in
 * runBlocking until the view model's create call returns.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.licensing.LicenseInfoProvider
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.station.comms.services.DiscoveryService
import com.jetbrains.toolbox.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.AvailableToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.InstalledToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionsViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolsListViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInInstalledToolViewModelImpl
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import name.kropp.kotlinx.gettext.I18n

/**
 * dialogManager and i18nState carry no val, so member functions cannot see them; they exist only
 * for initializers. i18nState is re-exposed as a property, and dialogManager is used only to build
 * toolInstallationDialog.
 */
class ToolViewManagerImpl(
    private val availableTools: StateFlow<AvailableTools>,
    private val toolManager: ToolManager,
    internal val toolStateManager: ToolStateManager,
    private val toolProcessManager: ToolProcessManager,
    internal val toolSettingsManager: ToolSettingsManager,
    private val toolLaunchManager: ToolLaunchManager,
    private val launchRestrictionManager: LaunchRestrictionManager,
    internal val osIntegrationManager: OSIntegrationManager,
    internal val snackbarManager: SnackbarManager,
    internal val environmentDescriptorManager: EnvironmentDescriptorManager,
    private val licenseAgreementManager: LicenseAgreementManager,
    private val storageManager: StorageManager,
    internal val settingsManager: SettingsManager,
    dialogManager: DialogManagerImpl,
    private val uiGlobalState: UIGlobalState,
    private val windowManager: WindowManager,
    i18nState: StateFlow<I18n>,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val popupWindows: PopupWindows,
    private val testWindowsProvider: TestWindowsProvider,
    private val discoveryService: DiscoveryService,
    private val stationClientProvider: StationServicesClientProvider,
    private val licenseInfoProvider: LicenseInfoProvider,
    internal val coroutineScope: CoroutineScope
) : ToolViewManager {
    override fun toolsList(): ToolsListViewModel {
        // enterpriseConfigManager.isConnected() is evaluated once, when the view model is built,
        // so a later change in connection state does not reach an existing list. The i18nState
        // passed here is the property, not the constructor parameter.
        return ToolsListViewModelImpl(
            false,
            toolStateManager,
            enterpriseConfigManager.isConnected(),
            toolSettingsManager,
            toolProcessManager,
            toolLaunchManager,
            osIntegrationManager,
            snackbarManager,
            settingsManager,
            environmentDescriptorManager,
            uiLicenseAgreementManager,
            launchRestrictionManager,
            toolInstallationDialog,
            licenseInfoProvider,
            i18nState,
            coroutineScope
        )
    }

    /**
     * Kotlin runs property initializers in declaration order. This property must stay above
     * toolInstallationDialog, which reads it through this.i18nState; moved below, that read would
     * see null.
     */
    internal val i18nState: StateFlow<I18n> = i18nState

    private fun getToolWithVersions(toolId: ApplicationType): ToolWithVersions? {
        // Reads the flow's current value once rather than observing it. It returns null when the
        // id has no entry in the map at this moment.
        return availableTools.value.tools[toolId]
    }

    /**
     * Created once per manager and shared by every view model built here, so they all go through
     * the same uiGlobalState wrapper around licenseAgreementManager.
     */
    internal val uiLicenseAgreementManager: UILicenseAgreementManager =
        UILicenseAgreementManager(uiGlobalState, licenseAgreementManager)

    /**
     * If the tool is not in the current snapshot, it returns null before any view model is
     * created. Otherwise the calling thread stays blocked until create returns.
     */
    override fun availableToolMeta(toolId: ApplicationType): AvailableToolMetaViewModel? = runBlocking {
        val toolWithVersions = getToolWithVersions(toolId) ?: return@runBlocking null
        AvailableToolMetaViewModelImpl.create(
            toolId,
            toolWithVersions.tool.name,
            toolStateManager,
            uiLicenseAgreementManager,
            snackbarManager,
            toolInstallationDialog,
            i18nState,
            coroutineScope
        )
    }

    /**
     * Unlike the id-based lookups, this has no null path and passes channelId through unchecked.
     * mapState narrows the settings flow to the advancedIDEDirectoryManagementEnabled flag, so the
     * view model sees only that value as it changes.
     */
    override fun installedToolMeta(channelId: String): InstalledToolMetaViewModel = runBlocking {
        InstalledToolMetaViewModelImpl.create(
            channelId,
            toolStateManager,
            toolSettingsManager,
            environmentDescriptorManager,
            osIntegrationManager,
            snackbarManager,
            toolInstallationDialog,
            settingsManager.settings.mapState { it.internal.advancedIDEDirectoryManagementEnabled },
            i18nState,
            coroutineScope
        )
    }

    /**
     * Same lookup and null rule as availableToolMeta, with the same dependencies, but it builds
     * the versions view model for the tool.
     */
    override fun getToolVersionsViewModel(toolId: ApplicationType): ToolVersionsViewModel? = runBlocking {
        val toolWithVersions = getToolWithVersions(toolId) ?: return@runBlocking null
        ToolVersionsViewModelImpl.create(
            toolId,
            toolWithVersions.tool.name,
            toolStateManager,
            uiLicenseAgreementManager,
            snackbarManager,
            toolInstallationDialog,
            i18nState,
            coroutineScope
        )
    }

    /**
     * Passes the manager itself instead of single dependencies. The created view model can then
     * pull whatever it needs from the internal members, such as the shared dialog and i18nState.
     */
    override fun getWhatsNewInAvailableToolViewModel(distributionId: DistributionId): WhatsNewInAvailableToolViewModelImpl = runBlocking {
        WhatsNewInAvailableToolViewModelImpl.create(this@ToolViewManagerImpl, distributionId)
    }

    /**
     * Like the available-tool variant, it hands over the manager itself. displayForUpdate is
     * forwarded unchanged.
     */
    override fun getWhatsNewInInstalledToolViewModel(channelId: String, displayForUpdate: Boolean): WhatsNewInInstalledToolViewModel = runBlocking {
        WhatsNewInInstalledToolViewModelImpl.create(
            this@ToolViewManagerImpl,
            channelId,
            displayForUpdate
        )
    }

    /**
     * Built directly without runBlocking. The manager passes itself as the last argument, so the
     * view model can call back into these factories.
     */
    override fun kitchenSink(): KitchenSinkViewModel {
        return KitchenSinkViewModel(
            windowManager,
            storageManager,
            popupWindows,
            testWindowsProvider,
            discoveryService,
            stationClientProvider,
            enterpriseAccountProvider,
            coroutineScope,
            this
        )
    }

    /**
     * Uses the raw licenseAgreementManager, not the uiLicenseAgreementManager wrapper, and pairs
     * it with uiGlobalState directly.
     */
    override fun licenseAgreement(licenseAgreement: LicenseAgreement, toolName: String): LicenseAgreementViewModel {
        return LicenseAgreementViewModel(licenseAgreement, toolName, licenseAgreementManager, uiGlobalState)
    }

    /**
     * A new instance on every call. It needs only the build, uiGlobalState and toolManager.
     */
    override fun proposeInstall(toolBuild: ToolBuild): InstallToolViewModelImpl {
        return InstallToolViewModelImpl(toolBuild, uiGlobalState, toolManager)
    }

    /**
     * Initialized last, after i18nState, which it reads. this.i18nState names the property,
     * because a bare name in an initializer would resolve to the constructor parameter. Nothing
     * during construction calls a factory method, so no method can see this field still null.
     */
    internal val toolInstallationDialog = ToolInstallationDialog(dialogManager, snackbarManager, this.i18nState)
}
