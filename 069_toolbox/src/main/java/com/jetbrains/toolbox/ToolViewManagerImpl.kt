/*
 * Builds the view models behind the tool screens and hands them to the UI through the
 * ToolViewManager interface. The tools list and main footer are created once with the instance and
 * returned on every call, while every other factory builds a fresh view model per request. Several
 * factories run suspend loaders inside runBlocking, so they block the calling thread until the
 * tool catalogue or tool data is loaded. A single UILicenseAgreementManager and a single
 * ToolInstallationDialog are shared by the list, the footer and the per-tool view models. Loader
 * functions outside the class receive this instance itself, which is why several dependencies are
 * declared internal rather than private.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.i18n.gettext.I18n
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
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.tools.provider.AvailableToolsFacade
import com.jetbrains.toolbox.tools.provider.ProductLicenseProvider
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.MainFooterViewModel
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.AvailableToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.MainFooterViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.SubscriptionOverviewViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionsViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolsListViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolViewModelImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock

/**
 * Collects every dependency the view models need; dialogManager is the only constructor parameter
 * that is not kept as a property, being used only to build toolInstallationDialog.
 */
internal class ToolViewManagerImpl(
    private val availableTools: AvailableToolsFacade,
    private val toolManager: ToolManager,
    internal val toolStateManager: ToolStateManager,
    private val toolProcessManager: ToolProcessManager,
    internal val toolSettingsManager: ToolSettingsManager,
    private val toolLaunchManager: ToolLaunchManager,
    private val applicationsRefresher: ApplicationsRefresher,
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
    internal val i18nState: StateFlow<I18n>,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    internal val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val enterpriseToolInstaller: EnterpriseToolInstaller,
    private val popupWindows: PopupWindows,
    private val testWindowsProvider: TestWindowsProvider,
    private val discoveryService: DiscoveryService,
    private val stationClientProvider: StationServicesClientProvider,
    private val availableSubscriptionsProvider: AvailableSubscriptionsProvider,
    private val productLicenseProvider: ProductLicenseProvider,
    private val clock: Clock,
    internal val coroutineScope: CoroutineScope,
) : ToolViewManager {

    // One instance for the whole manager: the tools list, the footer, the available-tool meta and
    // the versions view models are all given this same object.
    internal val uiLicenseAgreementManager = UILicenseAgreementManager(uiGlobalState, licenseAgreementManager)
    // Shared install dialog, wired to the snackbar and the current translations from i18nState.
    internal val toolInstallationDialog = ToolInstallationDialog(dialogManager, snackbarManager, i18nState)

    // Built eagerly at construction with isAdmin fixed to false; isConnected() is evaluated only
    // here, so the list keeps whatever connection value held when this manager was created.
    private val vm = ToolsListViewModelImpl(
        isAdmin = false,
        toolStateManager = toolStateManager,
        isConnected = enterpriseConfigManager.isConnected(),
        toolSettingsManager = toolSettingsManager,
        toolProcessManager = toolProcessManager,
        toolLaunchManager = toolLaunchManager,
        applicationsRefresher = applicationsRefresher,
        osIntegrationManager = osIntegrationManager,
        snackbarManager = snackbarManager,
        settingsManager = settingsManager,
        environmentDescriptorManager = environmentDescriptorManager,
        uiLicenseAgreementManager = uiLicenseAgreementManager,
        launchRestrictionManager = launchRestrictionManager,
        toolInstallationDialog = toolInstallationDialog,
        availableSubscriptionsProvider = availableSubscriptionsProvider,
        productLicenseProvider = productLicenseProvider,
        clock = clock,
        i18nState = i18nState,
        coroutineScope = coroutineScope,
    )

    // Also built once, so repeated mainFooter() calls see the same footer state.
    private val mainFooter = MainFooterViewModelImpl(enterpriseToolInstaller, uiLicenseAgreementManager, coroutineScope)

    // Returns the eagerly built list, never a new instance.
    override fun toolsList(): ToolsListViewModel = vm

    override fun mainFooter(): MainFooterViewModel = mainFooter

    // Loads the current tool catalogue on each call and looks up the display name, yielding null
    // when the catalogue has no name for toolId.
    private suspend fun getToolName(toolId: ApplicationType) = availableTools.getTools().loadToolName(toolId)

    // Blocks the caller until the name lookup finishes; if getToolName returns null, the elvis
    // exits runBlocking with null before create is reached, so an unknown tool yields no view
    // model rather than one with a missing name.
    override fun availableToolMeta(toolId: ApplicationType): AvailableToolMetaViewModel? = runBlocking {

        return@runBlocking AvailableToolMetaViewModelImpl.create(
            toolId = toolId,
            toolName = getToolName(toolId) ?: return@runBlocking null,
            isAdmin = false,
            toolStateManager = toolStateManager,
            uiLicenseAgreementManager = uiLicenseAgreementManager,
            snackbarManager = snackbarManager,
            toolInstallationDialog = toolInstallationDialog,
            i18nState = i18nState,
            coroutineScope = coroutineScope,
        )
    }

    // Blocks while the installed tool data is loaded and passes this manager so the loader can
    // reach its dependencies; unlike availableToolMeta the result is non-null.
    override fun installedToolMeta(channelId: ChannelId): InstalledToolMetaViewModel = runBlocking {
        loadInstalledToolMeta(channelId, this@ToolViewManagerImpl)
    }

    // Reads the provider's current snapshot without waiting for updates; returns the first
    // subscription with a matching id, or null when the list has none.
    private fun getAvailableSubscription(subscriptionId: SubscriptionId): Subscription? {
        return availableSubscriptionsProvider.state.value.firstOrNull { it.id == subscriptionId }
    }

    // Synchronous, unlike the tool factories: returns null when the id is absent from the current
    // snapshot, otherwise a new overview view model on each call.
    override fun getAvailableSubscriptionViewModel(subscriptionId: SubscriptionId): SubscriptionOverviewViewModel? {
        val availableSubscription = getAvailableSubscription(subscriptionId) ?: return null

        return SubscriptionOverviewViewModelImpl.create(availableSubscription, toolStateManager, coroutineScope)
    }

    // Same null rule as availableToolMeta: a tool whose name cannot be loaded gets no versions
    // view model, and the lookup blocks the caller until the catalogue is read.
    override fun getToolVersionsViewModel(toolId: ApplicationType): ToolVersionsViewModel? = runBlocking {
        return@runBlocking ToolVersionsViewModelImpl.create(
            toolId = toolId,
            toolName = getToolName(toolId) ?: return@runBlocking null,
            isAdmin = false,
            toolStateManager = toolStateManager,
            uiLicenseAgreementManager = uiLicenseAgreementManager,
            snackbarManager = snackbarManager,
            toolInstallationDialog = toolInstallationDialog,
            i18nState = i18nState,
            coroutineScope = coroutineScope,
        )
    }

    // Exposes the concrete implementation type and blocks until the loader, which receives this
    // manager, has built it.
    override fun getWhatsNewInAvailableToolViewModel(distributionId: DistributionId): WhatsNewInAvailableToolViewModelImpl {
        return runBlocking {
            loadWhatsNewInAvailableToolViewModel(distributionId, this@ToolViewManagerImpl)
        }
    }

    // displayForUpdate is passed through unchanged to the loader, which builds a new view model on
    // each call while the caller waits.
    override fun getWhatsNewInInstalledToolViewModel(channelId: ChannelId, displayForUpdate: Boolean): WhatsNewInInstalledToolViewModel {
        return runBlocking {
            loadWhatsNewInInstalledToolViewModel(channelId, displayForUpdate, this@ToolViewManagerImpl)
        }
    }

    // Creates a new kitchen sink view model per call and gives it this manager as viewManager, so
    // it can ask for further view models through the same factories.
    override fun kitchenSink(): KitchenSinkViewModel =
        KitchenSinkViewModel(
            windowManager = windowManager,
            storageManager = storageManager,
            popupWindows = popupWindows,
            testWindowsProvider = testWindowsProvider,
            discoveryService = discoveryService,
            stationServicesClientProvider = stationClientProvider,
            accountProvider = enterpriseAccountProvider,
            coroutineScope = coroutineScope,
            viewManager = this,
        )

    // A new license view model per call; it works with the underlying licenseAgreementManager and
    // the global UI state rather than the shared UILicenseAgreementManager.
    override fun licenseAgreement(licenseAgreement: LicenseAgreement, toolName: String): LicenseAgreementViewModel =
        LicenseAgreementViewModel(
            licenseAgreement = licenseAgreement,
            toolName = toolName,
            licenseAgreementManager = licenseAgreementManager,
            uiGlobalState = uiGlobalState,
        )

    // Builds a fresh install proposal for the given build each time, with the tool manager and
    // global UI state it needs to act on it.
    override fun proposeInstall(toolBuild: ToolBuild): InstallToolViewModelImpl =
        InstallToolViewModelImpl(
            toolBuild = toolBuild,
            uiGlobalState = uiGlobalState,
            toolManager = toolManager,
        )
}
