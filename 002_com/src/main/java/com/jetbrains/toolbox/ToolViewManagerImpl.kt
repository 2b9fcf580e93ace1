/*
 * Builds the view models that the tool screens request and wires each one to the shared managers,
 * UI global state, locale flow and coroutine scope passed in through the constructor. Most
 * factories create a new view model on every call. The tool list is the exception: it is built
 * once and exposed as a StateFlow that starts in Loading and later carries a Success holding the
 * list model. Several factories wrap a suspending create call in runBlocking, so they return only
 * after that creation finishes on the caller's thread. Lookups by ApplicationType read the current
 * snapshot of the available tools and yield null for ids that are not in it.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.accounts.ToolboxEnterpriseAccountProvider
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.coroutines.flow.createFromSuspending
import com.jetbrains.toolbox.enterprise.EnterpriseConfigManager
import com.jetbrains.toolbox.enterprise.EnterpriseInvitationManager
import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.enterprise.isConnected
import com.jetbrains.toolbox.environment.EnvironmentDescriptorManager
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.manager.EndUserAgreementManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.theme.ThemeManager
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.ToolLaunchManager
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.ToolStatusManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.AvailableToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.InstalledToolMetaViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionsViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolsListViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInInstalledToolViewModelImpl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.runBlocking

import name.kropp.kotlinx.gettext.I18n

/**
 * Holds no mutable state of its own beyond the lazily built tool list flow and the single UI
 * license wrapper, so repeated factory calls depend only on the injected collaborators.
 */
class ToolViewManagerImpl(
    private val availableTools: StateFlow<AvailableTools>,
    private val toolManager: ToolManager,
    private val toolStateManager: ToolStateManager,
    private val toolStatusManager: ToolStatusManager,
    private val toolSettingsManager: ToolSettingsManager,
    private val toolLaunchManager: ToolLaunchManager,
    private val osIntegrationManager: OSIntegrationManager,
    private val snackbarManager: SnackbarManager,
    private val environmentDescriptorManager: EnvironmentDescriptorManager,
    private val licenseAgreementManager: LicenseAgreementManager,
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val themeManager: ThemeManager,
    private val endUserAgreementManager: EndUserAgreementManager,
    private val uiGlobalState: UIGlobalState,
    private val i18nState: StateFlow<I18n>,
    private val enterpriseInvitationManager: EnterpriseInvitationManager,
    private val enterpriseConfigManager: EnterpriseConfigManager,
    private val enterpriseAccountProvider: ToolboxEnterpriseAccountProvider,
    private val coroutineScope: CoroutineScope,
) : ToolViewManager {
    /**
     * A single wrapper combining uiGlobalState with licenseAgreementManager, shared by the tool
     * list, available-tool meta, versions and what's-new-in-available-tool models;
     * licenseAgreement below is given the unwrapped manager instead.
     */
    private val uiLicenseAgreementManager =
        UILicenseAgreementManager(uiGlobalState, licenseAgreementManager)

    /**
     * The lazy delegate means the flow, and the creation work launched in coroutineScope, starts
     * only on the first toolsList call; every later call returns this same instance. Observers see
     * Loading until ToolsListViewModelImpl.create returns, then the flow taken from the block, a
     * SingleStateFlow around Success.
     */
    private val toolListModel: StateFlow<EnvironmentViewManager.ModelState<ToolsListViewModelImpl>> by lazy {
        createFromSuspending(coroutineScope, EnvironmentViewManager.ModelState.Loading) {
            SingleStateFlow(
                EnvironmentViewManager.ModelState.Success(
                    ToolsListViewModelImpl.create(
                        showIDEWithNoBuilds = false,
                        toolStateManager = toolStateManager,
                        isEnterpriseConnected = enterpriseConfigManager.isConnected,
                        toolStatusManager = toolStatusManager,
                        toolSettingsManager = toolSettingsManager,
                        toolLaunchManager = toolLaunchManager,
                        snackbarManager = snackbarManager,
                        environmentDescriptorManager = environmentDescriptorManager,
                        licenseAgreementManager = uiLicenseAgreementManager,
                        i18nState = i18nState,
                        coroutineScope = coroutineScope
                    )
                )
            )
        }
    }

    /**
     * Repeated calls never rebuild the list model; they all share the one lazily created flow.
     */
    override fun toolsList(): StateFlow<EnvironmentViewManager.ModelState<ToolsListViewModelImpl>> = toolListModel

    /**
     * Reads availableTools.value once at call time without waiting for updates, so a tool that is
     * not in the current snapshot gives null.
     */
    private fun getToolWithVersions(toolId: ApplicationType): ToolWithVersions? =
        availableTools.value.tools[toolId]

    /**
     * Blocks until AvailableToolMetaViewModelImpl.create completes; returns null without creating
     * anything when the tool is absent, otherwise passes the feed's tool name for display.
     */
    override fun availableToolMeta(toolId: ApplicationType): AvailableToolMetaViewModelImpl? =
        runBlocking {
            getToolWithVersions(toolId)?.let { toolWithVersions ->
                AvailableToolMetaViewModelImpl.create(
                    toolId,
                    toolWithVersions.tool.name,
                    toolStateManager,
                    uiLicenseAgreementManager,
                    snackbarManager,
                    i18nState,
                    coroutineScope
                )
            }
        }

    /**
     * Unlike the ApplicationType lookups, no existence check is made here: a model is created for
     * any channelId and the result is non-null.
     */
    override fun installedToolMeta(channelId: String): InstalledToolMetaViewModel =
        runBlocking {
            InstalledToolMetaViewModelImpl.create(
                channelId,
                toolStateManager = toolStateManager,
                toolSettingsManager = toolSettingsManager,
                environmentDescriptorManager = environmentDescriptorManager,
                osIntegrationManager = osIntegrationManager,
                snackbarManager = snackbarManager,
                i18nState = i18nState,
                coroutineScope = coroutineScope
            )
        }

    /**
     * Same shape as availableToolMeta: null when the id is missing from the snapshot, otherwise a
     * blocking create with the tool's name.
     */
    override fun getToolVersionsViewModel(toolId: ApplicationType): ToolVersionsViewModelImpl? =
        runBlocking {
            getToolWithVersions(toolId)?.let { toolWithVersions ->
                ToolVersionsViewModelImpl.create(toolId,
                    toolWithVersions.tool.name,
                    toolStateManager,
                    uiLicenseAgreementManager,
                    snackbarManager,
                    i18nState,
                    coroutineScope
                )
            }
        }

    /**
     * The return type is inferred from create; the call blocks the caller until it finishes.
     */
    override fun getWhatsNewInAvailableToolViewModel(distributionId: DistributionId) = runBlocking {
        WhatsNewInAvailableToolViewModelImpl.create(distributionId, toolStateManager, uiLicenseAgreementManager, snackbarManager, i18nState, coroutineScope)
    }

    /**
     * displayForUpdate is forwarded unchanged. This model receives toolSettingsManager but no
     * license manager or snackbar manager, unlike its available-tool counterpart.
     */
    override fun getWhatsNewInInstalledToolViewModel(
        channelId: String,
        displayForUpdate: Boolean,
    ) = runBlocking {
        WhatsNewInInstalledToolViewModelImpl.create(channelId, displayForUpdate, toolStateManager, toolSettingsManager, i18nState, coroutineScope)
    }

    /**
     * Only storageManager is supplied, and a new instance is built on each call.
     */
    override fun kitchenSink() = KitchenSinkViewModel(storageManager)

    /**
     * Built directly rather than through runBlocking, so this call does not suspend or block.
     */
    override fun licenseAgreement(
        licenseAgreement: LicenseAgreement,
        toolName: String,
    ): LicenseAgreementViewModel {
        return LicenseAgreementViewModel(
            licenseAgreement,
            toolName, licenseAgreementManager, uiGlobalState
        )
    }

    /**
     * Each proposal gets its own model bound to the given build; installation work goes through
     * toolManager.
     */
    override fun proposeInstall(toolBuild: ToolBuild): InstallToolViewModelImpl {
        return InstallToolViewModelImpl(toolBuild, uiGlobalState, toolManager)
    }

    /**
     * The machine config and cwmConnectionAfter are forwarded as given, alongside the enterprise
     * managers, the account provider and OS integration, which share the manager-wide
     * coroutineScope.
     */
    override fun joinEnterprise(
        machineConfig: ToolboxEnterpriseMachineConfigSuggestion,
        cwmConnectionAfter: Boolean,
    ): JoinEnterpriseViewModel {
        return JoinEnterpriseViewModel(
            machineConfig,
            cwmConnectionAfter,
            enterpriseInvitationManager,
            enterpriseConfigManager,
            enterpriseAccountProvider,
            osIntegrationManager,
            coroutineScope
        )
    }
}
