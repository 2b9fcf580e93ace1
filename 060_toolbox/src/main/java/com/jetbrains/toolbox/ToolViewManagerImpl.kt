/*
 * Builds the view models for the tool screens from one set of injected managers, providers and a
 * shared coroutine scope. The tools-list and footer view models are created once, when this class
 * is constructed, together with a license-agreement helper and an installation dialog that most
 * per-tool view models share. Every other view model is built fresh on each call, and nothing here
 * caches it. Several factories run inside runBlocking, so those calls hold the calling thread
 * until the factory returns. The what's-new and kitchen-sink view models receive this manager
 * itself rather than separate dependencies.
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
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolProcessManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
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
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.AvailableToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.InstalledToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.MainFooterViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.SubscriptionOverviewViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionsViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolsListViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolViewModelImpl

import kotlin.time.Clock

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking

/**
 * Constructor properties marked internal can be read by other code in the same module. Those
 * marked private are used only inside this class.
 */
class ToolViewManagerImpl(
    private val toolManager: ToolManager,
    internal val toolStateManager: ToolStateManager,
    internal val toolProcessManager: ToolProcessManager,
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
    private val dialogManager: DialogManagerImpl,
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
    private val providerViewManager: ProviderViewManager,
) : ToolViewManager {
    // Created once and handed to the tools list, footer, available-tool and versions view models,
    // so all of them work through the same instance.
    internal val uiLicenseAgreementManager = UILicenseAgreementManager(uiGlobalState, licenseAgreementManager)

    // One shared dialog instance, passed to the tools list and to every per-tool view model that
    // takes it (available, installed and versions).
    internal val toolInstallationDialog =
        ToolInstallationDialog(uiGlobalState, dialogManager, snackbarManager, i18nState)

    // Built eagerly at construction with the manager's own scope. Because of that, every
    // toolsList() call returns this same object, and its state lasts as long as the manager.
    private val vm = ToolsListViewModelImpl(
        false, toolStateManager,
        enterpriseConfigManager.isConnected,
        toolSettingsManager,
        toolProcessManager,
        toolLaunchManager,
        applicationsRefresher, osIntegrationManager, snackbarManager, settingsManager, environmentDescriptorManager,
        uiLicenseAgreementManager,
        launchRestrictionManager,
        toolInstallationDialog,
        availableSubscriptionsProvider,
        productLicenseProvider,
        clock,
        i18nState,
        coroutineScope,
    )

    // Also built at construction time, sharing the license helper and coroutine scope with the
    // tools list.
    private val mainFooter =
        MainFooterViewModelImpl(enterpriseToolInstaller, uiLicenseAgreementManager, coroutineScope)

    override fun toolsList(): ToolsListViewModel {
        return vm
    }

    // A new view model is created on every call with enabled = false. runBlocking makes the caller
    // wait until create finishes, even when the caller is the UI thread.
    override fun availableToolMeta(toolId: ToolId, toolName: String): AvailableToolMetaViewModel {
        return runBlocking {
            AvailableToolMetaViewModelImpl.create(
                toolId,
                toolName,
                enabled = false,
                toolStateManager = toolStateManager,
                uiLicenseAgreementManager,
                snackbarManager,
                toolInstallationDialog,
                i18nState,
                coroutineScope,
            )
        }
    }

    // The settings state is narrowed with mapState to the single
    // advancedIDEDirectoryManagementEnabled flag. The view model therefore gets only that value
    // rather than the whole settings object. As with the other factories, the caller blocks until
    // create completes.
    override fun installedToolMeta(channelId: String): InstalledToolMetaViewModel {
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
                settingsManager.settings.mapState { it.internal.advancedIDEDirectoryManagementEnabled },
                i18nState,
                coroutineScope,
            )
        }
    }

    // Reads the provider's current snapshot once, with no subscription, and scans it in order. If
    // two entries share an id, the first one wins. If none matches, the result is null.
    private fun getAvailableSubscription(subscriptionId: SubscriptionId): Subscription? {
        return availableSubscriptionsProvider.state.value.firstOrNull { it.id == subscriptionId }
    }

    // Returns null when the id is absent from the current snapshot, for example before the
    // provider has loaded any subscriptions. Only a match produces a view model, built with the
    // manager's scope.
    override fun getAvailableSubscriptionViewModel(subscriptionId: SubscriptionId): SubscriptionOverviewViewModel? {
        return getAvailableSubscription(subscriptionId)?.let {
            SubscriptionOverviewViewModelImpl.create(it, toolStateManager, coroutineScope)
        }
    }

    // Follows the same pattern as availableToolMeta. A fresh instance is created per call with
    // enabled = false, inside runBlocking, and it receives the shared license helper and
    // installation dialog.
    override fun getToolVersionsViewModel(
        toolId: ToolId,
        toolName: String
    ): ToolVersionsViewModel {
        return runBlocking {
            ToolVersionsViewModelImpl.create(
                toolId,
                toolName,
                enabled = false,
                toolStateManager,
                uiLicenseAgreementManager,
                snackbarManager,
                toolInstallationDialog,
                i18nState,
                coroutineScope,
            )
        }
    }

    // Only the distribution id and this manager are passed. The factory gets everything else it
    // needs from the manager, and the caller blocks until it returns.
    override fun getWhatsNewInAvailableToolViewModel(distributionId: DistributionId): WhatsNewInAvailableToolViewModelImpl {
        return runBlocking {
            WhatsNewInAvailableToolViewModelImpl.create(distributionId, this@ToolViewManagerImpl)
        }
    }

    // The factory is called on the interface's companion rather than on an implementation class.
    // displayForUpdate is passed through unchanged, next to this manager.
    override fun getWhatsNewInInstalledToolViewModel(
        channelId: String,
        displayForUpdate: Boolean
    ): WhatsNewInInstalledToolViewModel {
        return runBlocking {
            WhatsNewInInstalledToolViewModel.create(
                channelId,
                displayForUpdate,
                this@ToolViewManagerImpl
            )
        }
    }

    // A new instance is built on each call. It receives this manager and the concrete dialog
    // manager, along with the window, storage and station-related services.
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
            this,
            dialogManager,
        )
    }

    // A new view model is created per call. It uses the raw licenseAgreementManager directly, not
    // the shared UI wrapper, together with the global UI state.
    override fun licenseAgreement(
        licenseAgreement: LicenseAgreement,
        toolName: String
    ): LicenseAgreementViewModel {
        return LicenseAgreementViewModel(
            licenseAgreement,
            toolName,
            licenseAgreementManager,
            uiGlobalState
        )
    }

    // The coroutineScope parameter shadows the class property of the same name. The view model is
    // therefore tied to the caller's scope, not the manager's. channelId may be null and is passed
    // last, as given.
    override fun proposeInstall(
        toolBuild: ToolBuild,
        feedjetBuilds: FeedjetBuilds?,
        channelId: String?,
        coroutineScope: CoroutineScope,
    ): InstallToolViewModelImpl {
        return InstallToolViewModelImpl(
            toolBuild,
            feedjetBuilds,
            uiGlobalState,
            toolManager,
            toolLaunchManager,
            providerViewManager,
            snackbarManager,
            i18nState,
            coroutineScope,
            channelId,
        )
    }
}
