/*
 * Builds and hands out the view models for the tool screens, wiring each one to the managers
 * injected into the constructor. The tools list and the main footer are built once, when the
 * instance is constructed, and every later call returns those same objects. The other view models
 * are built anew on each call, several through suspending factories run with runBlocking, so the
 * caller waits until they finish. Property initializers run in declaration order, so the shared
 * license helper and installation dialog must stay above the list and footer that take them.
 */
package com.jetbrains.toolbox

import com.intellij.station.comms.services.DiscoveryService
import com.intellij.station.comms.services.StationServicesClientProvider
import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.enterprise.settings.EnterpriseToolboxSettingsProvider
import com.jetbrains.toolbox.enterprise.tools.EnterpriseToolInstaller
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.feedjet.FeedjetBuilds
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.ApplicationInfoService
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.LicenseAgreement
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.subscription.Subscription
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.tools.provider.AvailableSubscriptionsProvider
import com.jetbrains.toolbox.tools.provider.ProductLicenseProvider
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel
import com.jetbrains.toolbox.viewmodel.dialogs.DialogManagerImpl
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.settings.SettingsViewModel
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
import kotlin.time.Clock

/**
 * Creates the view models for the tool-related parts of the UI.
 */
internal class ToolViewManagerImpl(
    private val toolManager: ToolManager,
    val toolStateManager: ToolStateManager,
    val toolProcessManager: ToolProcessManager,
    val toolSettingsManager: ToolSettingsManager,
    private val toolLaunchManager: ToolLaunchManager,
    private val applicationsRefresher: ApplicationsRefresher,
    private val launchRestrictionManager: LaunchRestrictionManager,
    val osIntegrationManager: OSIntegrationManager,
    val snackbarManager: SnackbarManager,
    val environmentDescriptorManager: EnvironmentDescriptorManager,
    private val licenseAgreementManager: LicenseAgreementManager,
    private val storageManager: StorageManager,
    val settingsManager: SettingsManager,
    private val dialogManager: DialogManagerImpl,
    private val uiGlobalState: UIGlobalState,
    val i18nState: StateFlow<I18n>,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    val enterpriseToolboxSettingsProvider: EnterpriseToolboxSettingsProvider,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val enterpriseToolInstaller: EnterpriseToolInstaller,
    private val popupWindows: PopupWindows,
    private val testWindowsProvider: TestWindowsProvider,
    private val discoveryService: DiscoveryService,
    private val stationClientProvider: StationServicesClientProvider,
    private val availableSubscriptionsProvider: AvailableSubscriptionsProvider,
    private val productLicenseProvider: ProductLicenseProvider,
    private val clock: Clock,
    val coroutineScope: CoroutineScope,
    private val providerViewManager: ProviderViewManager,
    val applicationInfoService: ApplicationInfoService,
    val terminalSettingsFactory: (cs: CoroutineScope) -> SettingsViewModel.Terminal
) : ToolViewManager {

    // Wraps the raw license agreement manager together with the global UI state, and is shared by
    // the tools list and the footer. It must stay declared above them: a later declaration would
    // still be unset when their initializers read it.
    val uiLicenseAgreementManager = UILicenseAgreementManager(uiGlobalState, licenseAgreementManager)

    // One installation dialog shared by the tools list and by every installed-tool meta view
    // model, so all of them go through the same dialog flow.
    val toolInstallationDialog = ToolInstallationDialog(
        uiGlobalState, dialogManager, snackbarManager, i18nState
    )

    // Built once with isRemote set to false and the enterprise connection state. Its state lives
    // as long as this manager and coroutineScope, not as long as any one screen.
    private val vm = ToolsListViewModelImpl(
        isRemote = false,
        toolStateManager,
        enterpriseConfigManager.isConnected,
        toolSettingsManager,
        toolProcessManager,
        toolLaunchManager,
        applicationsRefresher,
        osIntegrationManager,
        snackbarManager,
        settingsManager,
        environmentDescriptorManager,
        uiLicenseAgreementManager,
        launchRestrictionManager,
        toolInstallationDialog,
        availableSubscriptionsProvider,
        productLicenseProvider,
        clock,
        i18nState,
        coroutineScope,
    )

    // A single footer that uses the enterprise installer and the shared license helper.
    private val mainFooter = MainFooterViewModelImpl(enterpriseToolInstaller, uiLicenseAgreementManager, coroutineScope)

    /** Retrieves a list of tools available for installation and installed tools.  */
    override fun toolsList(): ToolsListViewModel {
        // Returns the cached instance, so repeated calls never build a second list or start new
        // collectors.
        return vm
    }

    override fun mainFooter(): MainFooterViewModel = mainFooter

    // The factory suspends, so runBlocking holds the calling thread until it returns. Passing this
    // instance lets the factory read public properties such as toolStateManager and i18nState.
    override fun availableToolMeta(
        toolId: ToolId,
        toolName: String
    ): AvailableToolMetaViewModel = runBlocking { createAvailableToolMeta(toolId, toolName, this@ToolViewManagerImpl) }

    override fun installedToolMeta(channelId: ChannelId): InstalledToolMetaViewModel {
        // Blocks the caller while the suspending create call runs, and builds a new view model for
        // the given channel on every call.
        return runBlocking {
            InstalledToolMetaViewModelImpl.create(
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
                settingsManager.settings.mapState {
                    // Through mapState the view model gets a derived state that follows changes to
                    // this internal settings flag, not a single value read once.
                    it.internal.advancedIDEDirectoryManagementEnabled
                },
                i18nState,
                coroutineScope
            )
        }
    }

    // Reads the current snapshot of the provider's state, not a live view. If the list is empty or
    // holds no match it returns null. If several entries share the id, the first one wins.
    private fun getAvailableSubscription(subscriptionId: SubscriptionId): Subscription? {
        return availableSubscriptionsProvider.state.value.firstOrNull { it.id == subscriptionId }
    }

    // Returns null when the subscription is not among the currently available ones. Otherwise it
    // builds a new overview view model on each call, bound to coroutineScope.
    override fun getAvailableSubscriptionViewModel(subscriptionId: SubscriptionId): SubscriptionOverviewViewModel? {
        val availableSubscription = getAvailableSubscription(subscriptionId)
        return availableSubscription?.let {
            SubscriptionOverviewViewModelImpl.create(availableSubscription, toolStateManager, coroutineScope)
        }
    }

    override fun getToolVersionsViewModel(
        toolId: ToolId,
        toolName: String,
    ): ToolVersionsViewModel {
        // Same blocking pattern as availableToolMeta: a suspending factory run synchronously that
        // gets this manager as its source of dependencies.
        return runBlocking { createToolVersionsViewModel(toolId, toolName, this@ToolViewManagerImpl) }
    }

    // Declares the concrete implementation type as its return type, so callers get the
    // implementation's own members as well.
    override fun getWhatsNewInAvailableToolViewModel(distributionId: DistributionId): WhatsNewInAvailableToolViewModelImpl = runBlocking {
        createWhatsNewInAvailableToolViewModel(distributionId, this@ToolViewManagerImpl)
    }

    // Passes displayForUpdate through unchanged to the factory, which runs under runBlocking like
    // the other factory calls.
    override fun getWhatsNewInInstalledToolViewModel(channelId: ChannelId, displayForUpdate: Boolean): WhatsNewInInstalledToolViewModel = runBlocking {
        createWhatsNewInInstalledToolViewModel(channelId, displayForUpdate, this@ToolViewManagerImpl)
    }

    // Builds a new debug view model on every call. It passes this manager and the dialog manager
    // so that the view model can open other tool views and dialogs.
    override fun kitchenSink(): KitchenSinkViewModel =
        KitchenSinkViewModel(
            storageManager,
            popupWindows,
            testWindowsProvider,
            discoveryService,
            stationClientProvider,
            enterpriseAccountProvider,
            coroutineScope,
            this@ToolViewManagerImpl,
            dialogManager
        )

    // Builds a new view model per agreement. Unlike the tools list and footer, it gets the raw
    // license agreement manager rather than the UI wrapper.
    override fun licenseAgreement(licenseAgreement: LicenseAgreement, toolName: String): LicenseAgreementViewModel =
        LicenseAgreementViewModel(
            licenseAgreement,
            toolName,
            licenseAgreementManager,
            uiGlobalState
        )

    // Builds a new install view model from the build, the global UI state, the tool manager and
    // the optional channel id, which may be null.
    override fun proposeInstall(toolBuild: ToolBuild, feedjetBuilds: FeedjetBuilds?, channelId: ChannelId?, coroutineScope: CoroutineScope): InstallToolViewModelImpl {
        return InstallToolViewModelImpl(
            toolBuild,
            uiGlobalState,
            toolManager,
            channelId
        )
    }
}
