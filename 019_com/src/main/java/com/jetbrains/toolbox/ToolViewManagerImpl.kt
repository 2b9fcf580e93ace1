/*
 * Builds the view models behind the tool screens, wiring each one from the managers and providers
 * passed to the constructor. The tools list and the main footer are built once, when this object
 * is constructed, and the same instances are returned on every call. Both share one
 * UILicenseAgreementManager, and the list shares one ToolInstallationDialog with the
 * installed-tool view models. Every other view model is created anew on each call. Several are
 * loaded inside runBlocking and are handed this manager as vmManager, so they can ask it for
 * further view models.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.tools.ToolId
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
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.InstalledToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.MainFooterViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.SubscriptionOverviewViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolsListViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolViewModelImpl
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking
import kotlinx.datetime.Clock

/**
 * Almost every constructor argument is only passed through to the view models made here; the class
 * keeps no mutable state of its own beyond the two eagerly built view models and their shared
 * helpers.
 */
class ToolViewManagerImpl(
    private val availableTools: AvailableToolsFacade,
    private val toolManager: ToolManager,
    private val toolStateManager: ToolStateManager,
    private val toolProcessManager: ToolProcessManager,
    private val toolSettingsManager: ToolSettingsManager,
    private val toolLaunchManager: ToolLaunchManager,
    private val applicationsRefresher: ApplicationsRefresher,
    private val launchRestrictionManager: LaunchRestrictionManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val snackbarManager: SnackbarManager,
    private val environmentDescriptorManager: EnvironmentDescriptorManager,
    private val licenseAgreementManager: LicenseAgreementManager,
    private val storageManager: StorageManager,
    private val settingsManager: SettingsManager,
    private val dialogManager: DialogManagerImpl,
    private val uiGlobalState: UIGlobalState,
    private val windowManager: WindowManager,
    private val i18nState: StateFlow<I18n>,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val enterpriseToolInstaller: EnterpriseToolInstaller,
    private val popupWindows: PopupWindows,
    private val testWindowsProvider: TestWindowsProvider,
    private val discoveryService: DiscoveryService,
    private val stationClientProvider: StationServicesClientProvider,
    private val availableSubscriptionsProvider: AvailableSubscriptionsProvider,
    private val productLicenseProvider: ProductLicenseProvider,
    private val clock: Clock,
    private val coroutineScope: CoroutineScope
) : ToolViewManager {

    // Made once and passed to both the tools list and the footer, so license handling from either
    // screen goes through the same instance rather than two separate ones.
    private val uiLicenseAgreementManager = UILicenseAgreementManager(uiGlobalState, licenseAgreementManager)
    // One dialog helper is shared by the tools list and each installed-tool meta view model made
    // by installedToolMeta, instead of a new helper for each.
    private val toolInstallationDialog = ToolInstallationDialog(dialogManager, snackbarManager, i18nState)
    // Built eagerly while this manager is constructed, so creating the manager also creates the
    // list view model; isUpdate is fixed to false here, and enterpriseConfigured is taken from
    // enterpriseConfigManager.isConnected at that moment.
    private val vm: ToolsListViewModelImpl = ToolsListViewModelImpl(
        isUpdate = false,
        toolStateManager = toolStateManager,
        enterpriseConfigured = enterpriseConfigManager.isConnected,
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
        i18n = i18nState,
        coroutineScope = coroutineScope
    )

    // Built eagerly like the tools list; it shares the same UILicenseAgreementManager and
    // coroutineScope.
    private val mainFooter: MainFooterViewModelImpl = MainFooterViewModelImpl(
        enterpriseToolInstaller = enterpriseToolInstaller,
        uiLicenseAgreementManager = uiLicenseAgreementManager,
        coroutineScope = coroutineScope
    )

    // Returns the cached instance, so every caller observes the same list state.
    override fun toolsList(): ToolsListViewModel = vm

    // Same cached footer on every call; nothing here rebuilds it.
    override fun mainFooter(): MainFooterViewModel = mainFooter

    // runBlocking blocks the calling thread until the load finishes, so a slow load stalls
    // whichever thread asked for the view model.
    override fun availableToolMeta(
        toolId: ToolId, toolName: String
    ): AvailableToolMetaViewModel = runBlocking {
        // Passing this manager as vmManager lets the loaded view model request other view models
        // from the same instance.
        loadAvailableToolMeta(
            toolId = toolId, toolName = toolName, vmManager = this@ToolViewManagerImpl
        )
    }

    // Each call blocks until create returns and yields a new view model; nothing is cached per
    // channelId, so two calls for the same channel give two separate objects.
    override fun installedToolMeta(channelId: ChannelId): InstalledToolMetaViewModel = runBlocking {
        InstalledToolMetaViewModelImpl.create(
            channelId = channelId,
            toolStateManager = toolStateManager,
            toolProcessManager = toolProcessManager,
            toolSettingsManager = toolSettingsManager,
            enterpriseToolboxSettingsProvider = enterpriseToolboxSettingsProvider,
            environmentDescriptorManager = environmentDescriptorManager,
            osIntegrationManager = osIntegrationManager,
            snackbarManager = snackbarManager,
            toolInstallationDialog = toolInstallationDialog,
            showAdvancedContextActions = settingsManager.settings.mapState { it.internal.advancedIDEDirectoryManagementEnabled },
            i18n = i18nState,
            coroutineScope = coroutineScope,
        )
    }

    // Searches the provider's current state snapshot in order; find returns the first subscription
    // with a matching id, or null when none matches.
    private fun getAvailableSubscription(subscriptionId: SubscriptionId): Subscription? =
        availableSubscriptionsProvider.state.value.find { it.id == subscriptionId }

    // When the id is not in the current list, the null flows through let and no view model is
    // created, so callers must handle null.
    override fun getAvailableSubscriptionViewModel(subscriptionId: SubscriptionId): SubscriptionOverviewViewModel? {
        return getAvailableSubscription(subscriptionId)?.let {
            // A fresh overview view model is made on each call from the subscription found at that
            // moment; later changes to the provider's list do not replace the subscription it was
            // given.
            SubscriptionOverviewViewModelImpl.create(
                subscription = it,
                toolStateManager = toolStateManager,
                coroutineScope = coroutineScope
            )
        }
    }

    // Blocks the caller until the versions view model has loaded, and hands over this manager as
    // vmManager.
    override fun getToolVersionsViewModel(toolId: ToolId, toolName: String): ToolVersionsViewModel = runBlocking {
        loadToolVersionsViewModel(toolId = toolId, toolName = toolName, vmManager = this@ToolViewManagerImpl)
    }

    // The return type is the concrete implementation rather than an interface, unlike the other
    // getters; the call blocks like the other loaders.
    override fun getWhatsNewInAvailableToolViewModel(distributionId: DistributionId): WhatsNewInAvailableToolViewModelImpl = runBlocking {
        loadWhatsNewInAvailableToolViewModel(distributionId = distributionId, vmManager = this@ToolViewManagerImpl)
    }

    // displayForUpdate is passed through unchanged to the loader; the call blocks until it
    // returns.
    override fun getWhatsNewInInstalledToolViewModel(
        channelId: ChannelId, displayForUpdate: Boolean
    ): WhatsNewInInstalledToolViewModel = runBlocking {
        loadWhatsNewInInstalledToolViewModel(channelId = channelId, displayForUpdate = displayForUpdate, vmManager = this@ToolViewManagerImpl)
    }

    // A new view model on each call; it gets this manager and the dialog manager, so it can open
    // other view models and dialogs from the same sources.
    override fun kitchenSink(): KitchenSinkViewModel = KitchenSinkViewModel(
        windowManager,
        storageManager,
        popupWindows,
        testWindowsProvider,
        discoveryService,
        stationClientProvider,
        enterpriseAccountProvider,
        coroutineScope,
        vmManager = this,
        dialogManager = dialogManager
    )

    // Made on each call and not cached; it pairs the given agreement and tool name with the shared
    // license manager and global UI state.
    override fun licenseAgreement(licenseAgreement: LicenseAgreement, toolName: String): LicenseAgreementViewModel =
        LicenseAgreementViewModel(licenseAgreement, toolName, licenseAgreementManager, uiGlobalState)

    // A new install view model per call; channelId may be null and is passed through as given.
    override fun proposeInstall(
        toolBuild: ToolBuild,
        channelId: ChannelId?
    ): InstallToolViewModelImpl = InstallToolViewModelImpl(
        toolBuild,
        uiGlobalState,
        toolManager,
        channelId,
    )

}
