/*
 * Builds the view models for the tool screens from one set of injected managers, giving each view
 * model only the dependencies it needs. One UILicenseAgreementManager and one
 * ToolInstallationDialog are created with the manager and passed to the list, meta and versions
 * view models, so those view models share them. Tool-specific factories look the tool up in the
 * current snapshot of availableTools and return null when it is missing. Suspend builders are
 * driven through runBlocking, so those factories block the calling thread until the view model is
 * ready. Factories that call a constructor or create method directly return a new view model on
 * each call.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.integration.OSIntegrationManager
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
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.AvailableToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionsViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolsListViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolViewModelImpl

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

import name.kropp.kotlinx.gettext.I18n

/**
 * Implements ToolViewManager. The same coroutineScope is passed to every view model that accepts a
 * scope, so coroutines they launch in it share its cancellation.
 */
class ToolViewManagerImpl(
    private val availableTools: StateFlow<AvailableTools>,
    private val toolManager: ToolManager,
    private val toolStateManager: ToolStateManager,
    private val toolProcessManager: ToolProcessManager,
    private val toolSettingsManager: ToolSettingsManager,
    private val toolLaunchManager: ToolLaunchManager,
    private val launchRestrictionManager: LaunchRestrictionManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val snackbarManager: SnackbarManager,
    private val environmentDescriptorManager: EnvironmentDescriptorManager,
    private val licenseAgreementManager: LicenseAgreementManager,
    private val storageManager: StorageManager,
    private val settingsManager: SettingsManager,
    private val dialogManager: DialogManager,
    private val uiGlobalState: UIGlobalState,
    i18nState: StateFlow<I18n>,
    private val enterpriseInvitationManager: EnterpriseInvitationManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val popupWindows: PopupWindows,
    private val discoveryService: DiscoveryService,
    private val stationClientProvider: StationServicesClientProvider,
    private val coroutineScope: CoroutineScope
) : ToolViewManager {

    /**
     * Keeps the locale flow for the factory methods. The initializers below read the constructor
     * parameter of the same name, which holds the same flow.
     */
    private val i18nState = i18nState

    /**
     * Built once per manager around uiGlobalState and licenseAgreementManager. Every tool view
     * model created below gets this same instance.
     */
    private val uiLicenseAgreementManager = UILicenseAgreementManager(uiGlobalState, licenseAgreementManager)

    /**
     * Single dialog helper shared by the list, meta and versions view models, so all of them go
     * through the same dialogManager and snackbarManager.
     */
    private val toolInstallationDialog = ToolInstallationDialog(dialogManager, snackbarManager, i18nState)

    /**
     * enterpriseConfigManager.isConnected() is called once, when the list is built, and its result
     * is passed in with the other managers.
     */
    override fun toolsList(): ToolsListViewModel =
        ToolsListViewModelImpl(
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
            i18nState,
            coroutineScope
        )

    /**
     * Reads the flow's current value without waiting for updates. Returns null when id has no
     * entry in the tools map.
     */
    private fun getToolWithVersions(id: ApplicationType): ToolWithVersions? =
        availableTools.value.tools[id]

    /**
     * Blocks the caller until the suspend create finishes. An unknown toolId returns null from the
     * block before any view model is built.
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
     * Hands this manager to buildInstalledToolMeta and blocks until it returns. Unlike the tool-id
     * lookups, this factory has no null result.
     */
    override fun installedToolMeta(channelId: String): InstalledToolMetaViewModel = runBlocking {
        buildInstalledToolMeta(channelId, this@ToolViewManagerImpl)
    }

    /**
     * If the tool is missing, let is skipped and the block yields null. Otherwise the labelled
     * return exits runBlocking with the created view model.
     */
    override fun getToolVersionsViewModel(toolId: ApplicationType): ToolVersionsViewModel? = runBlocking {
        getToolWithVersions(toolId)?.let {
            return@runBlocking ToolVersionsViewModelImpl.create(
                toolId,
                it.tool.name,
                toolStateManager,
                uiLicenseAgreementManager,
                snackbarManager,
                toolInstallationDialog,
                i18nState,
                coroutineScope
            )
        }
    }

    /**
     * Returns the concrete WhatsNewInAvailableToolViewModelImpl type rather than an interface. It
     * is built by the suspend helper, and runBlocking runs it on the calling thread.
     */
    override fun getWhatsNewInAvailableToolViewModel(distributionId: DistributionId): WhatsNewInAvailableToolViewModelImpl =
        runBlocking {
            buildWhatsNewInAvailableTool(distributionId, this@ToolViewManagerImpl)
        }

    /**
     * displayForUpdate is forwarded unchanged along with this manager, and the call blocks until
     * the builder returns.
     */
    override fun getWhatsNewInInstalledToolViewModel(channelId: String, displayForUpdate: Boolean): WhatsNewInInstalledToolViewModel =
        runBlocking {
            buildWhatsNewInInstalledTool(channelId, displayForUpdate, this@ToolViewManagerImpl)
        }

    /**
     * Receives this manager as its last argument, so the kitchen-sink view model can reach the
     * other factories.
     */
    override fun kitchenSink(): KitchenSinkViewModel = KitchenSinkViewModel(
        storageManager, popupWindows, discoveryService, stationClientProvider, enterpriseAccountProvider, coroutineScope, this
    )

    /**
     * Uses the raw licenseAgreementManager together with uiGlobalState, not the shared
     * UILicenseAgreementManager wrapper.
     */
    override fun licenseAgreement(licenseAgreement: LicenseAgreement, toolName: String): LicenseAgreementViewModel =
        LicenseAgreementViewModel(
            licenseAgreement, toolName, licenseAgreementManager, uiGlobalState
        )

    /**
     * Builds a new install proposal for one build on each call, with no coroutine scope or shared
     * dialog.
     */
    override fun proposeInstall(toolBuild: ToolBuild) = InstallToolViewModelImpl(toolBuild, uiGlobalState, toolManager)

    /**
     * cwmConnectionAfter is passed through unchanged, and the view model gets the shared
     * coroutineScope along with the enterprise managers.
     */
    override fun joinEnterprise(
        machineConfig: ToolboxEnterpriseMachineConfigSuggestion,
        cwmConnectionAfter: Boolean
    ): JoinEnterpriseViewModel = JoinEnterpriseViewModel(
        machineConfig,
        cwmConnectionAfter,
        enterpriseInvitationManager,
        enterpriseConfigManager,
        enterpriseAccountProvider,
        osIntegrationManager,
        coroutineScope
    )


}
