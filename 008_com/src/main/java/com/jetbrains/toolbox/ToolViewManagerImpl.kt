/*
 * Builds a fresh view model on each call by wiring in the shared managers, flows and settings held
 * by the constructor. Every view model that needs a coroutine scope gets the same coroutineScope.
 * Most license-related models get one shared UILicenseAgreementManager, while licenseAgreement()
 * gets the raw LicenseAgreementManager. Lookups by tool id read the current availableTools value
 * once and return null when that id is missing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.diskUsage.DiskUsageManager
import com.jetbrains.toolbox.environment.EnvironmentDescriptorProvider
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.integration.OSIntegrationManager
import com.jetbrains.toolbox.intellij.IntelliJSettingsUpdater
import com.jetbrains.toolbox.intellij.IntelliJSplitModeHelper
import com.jetbrains.toolbox.intellij.IntellijDirectoriesPathResolver
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.manager.tool.ToolStatusManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.util.getOrderedTools
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.DiskUsageViewModel
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.InstallToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import kotlinx.datetime.Clock

import name.kropp.kotlinx.gettext.I18n

import okio.FileSystem

/**
 * The default coroutineScope uses a SupervisorJob, so a failed child coroutine does not cancel its
 * siblings in other view models; on Dispatchers.Default the work runs off the caller's thread.
 */
class ToolViewManagerImpl(
    private val availableTools: StateFlow<AvailableTools>,
    private val toolManager: ToolManager,
    private val toolStatusManager: ToolStatusManager,
    private val toolLauncher: ToolLauncher,
    private val osIntegrationManager: OSIntegrationManager,
    private val snackbarManager: SnackbarManager,
    private val environmentDescriptorProvider: EnvironmentDescriptorProvider,
    private val licenseAgreementManager: LicenseAgreementManager,
    private val settingsManager: SettingsManager,
    private val storageManager: StorageManager,
    private val uiGlobalState: UIGlobalState,
    private val i18nState: StateFlow<I18n>,
    private val vmOptionsSynchronizer: VmOptionsSynchronizer,
    private val intelliJSettingsUpdater: IntelliJSettingsUpdater,
    private val intellijDirectoriesPathResolver: IntellijDirectoriesPathResolver,
    private val diskUsageManager: DiskUsageManager,
    private val fileSystem: FileSystem,
    private val clock: Clock,
    private val splitModeHelper: IntelliJSplitModeHelper,
    private val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) : ToolViewManager {

    /**
     * Created once per manager, so toolsList, availableToolMeta, getToolVersionsViewModel and
     * getWhatsNewInAvailableToolViewModel all share one instance tied to uiGlobalState.
     */
    private val uiLicenseAgreementManager = UILicenseAgreementManager(uiGlobalState, licenseAgreementManager)

    /**
     * installedTools is computed by getOrderedTools when this runs, so each call reflects the
     * order at that moment. The unnamed false is matched to its parameter by position, so it must
     * stay after clock in that exact slot.
     */
    override fun toolsList(): ToolsListViewModel = ToolsListViewModel(
        availableTools = availableTools,
        toolManager = toolManager,
        toolStatusManager = toolStatusManager,
        installedTools = getOrderedTools(toolManager, settingsManager),
        settingsManager = settingsManager,
        storageManager = storageManager,
        snackbarManager = snackbarManager,
        environmentDescriptorProvider = environmentDescriptorProvider,
        licenseAgreementManager = uiLicenseAgreementManager,
        toolLauncher = toolLauncher,
        i18nState = i18nState,
        clock = clock,
        false,
        splitModeHelper = splitModeHelper,
        coroutineScope = coroutineScope
    )

    /**
     * Reads a single snapshot of the StateFlow; a tool that appears later is not seen by this
     * call, and an absent key yields null.
     */
    private fun getToolWithVersions(toolId: ApplicationType) = availableTools.value.tools[toolId]

    /**
     * The view model gets the resolved entry from that snapshot and also the availableTools flow
     * itself.
     */
    override fun availableToolMeta(toolId: ApplicationType) = getToolWithVersions(toolId)?.let {
        AvailableToolMetaViewModel(
            toolWithVersions = it,
            availableTools = availableTools,
            toolManager = toolManager,
            uiLicenseAgreementManager = uiLicenseAgreementManager,
            storageManager = storageManager,
            i18nState = i18nState,
            coroutineScope = coroutineScope
        )
    }

    /**
     * Not nullable: channelId is passed on without any check here, unlike the lookups by
     * ApplicationType.
     */
    override fun installedToolMeta(channelId: ChannelId) = InstalledToolMetaViewModel(
        channelId = channelId,
        availableTools = availableTools,
        toolManager = toolManager,
        osIntegrationManager = osIntegrationManager,
        snackbarManager = snackbarManager,
        vmOptionsSynchronizer = vmOptionsSynchronizer,
        intellijDirectoriesPathResolver = intellijDirectoriesPathResolver,
        intelliJSettingsUpdater = intelliJSettingsUpdater,
        i18nState = i18nState,
        fileSystem = fileSystem,
        splitModeHelper = splitModeHelper,
        coroutineScope = coroutineScope
    )

    /**
     * Same snapshot lookup as availableToolMeta, so it returns null for an id missing from the
     * current catalogue.
     */
    override fun getToolVersionsViewModel(toolId: ApplicationType) = getToolWithVersions(toolId)?.let {
        ToolVersionsViewModel(
            toolWithVersions = it,
            toolManager = toolManager,
            availableTools = availableTools,
            uiLicenseAgreementManager = uiLicenseAgreementManager,
            i18nState = i18nState,
            coroutineScope = coroutineScope
        )
    }

    /**
     * distributionId is passed on without being resolved against availableTools here, so this
     * never returns null.
     */
    override fun getWhatsNewInAvailableToolViewModel(
        distributionId: DistributionId
    ) = WhatsNewInAvailableToolViewModel(
        distributionId = distributionId,
        toolManager = toolManager,
        availableTools = availableTools,
        uiLicenseAgreementManager = uiLicenseAgreementManager,
        i18nState = i18nState,
        coroutineScope = coroutineScope
    )

    /**
     * This view model receives neither coroutineScope nor a license manager, unlike the what's-new
     * model for available tools.
     */
    override fun getWhatsNewInInstalledToolViewModel(
        channelId: ChannelId,
        displayForUpdate: Boolean
    ) = WhatsNewInInstalledToolViewModel(
        channelId = channelId,
        displayForUpdate = displayForUpdate,
        toolManager = toolManager,
        availableTools = availableTools,
        i18nState = i18nState
    )

    /**
     * A new SelfUpdateViewModel is built on every call; it sees settings and the catalogue only
     * through the managers and flow passed in.
     */
    override fun selfUpdateViewModel(): SelfUpdateViewModel = SelfUpdateViewModel(
        toolManager = toolManager,
        settingsManager = settingsManager,
        availableTools = availableTools
    )

    /**
     * Gets the plain licenseAgreementManager and uiGlobalState rather than the shared
     * uiLicenseAgreementManager wrapper.
     */
    override fun licenseAgreement(licenseAgreement: LicenseAgreement, toolName: String) = LicenseAgreementViewModel(
        licenseAgreement = licenseAgreement,
        toolName = toolName,
        licenseAgreementManager = licenseAgreementManager,
        uiGlobalState = uiGlobalState
    )

    /**
     * Only the build, toolManager and uiGlobalState are wired in, so the install prompt can reach
     * global UI state directly.
     */
    override fun proposeInstall(toolBuild: ToolBuild) = InstallToolViewModel(
        toolBuild = toolBuild,
        toolManager = toolManager,
        uiGlobalState = uiGlobalState
    )

    /**
     * Shares the manager's coroutineScope, so its work lives as long as that scope does.
     */
    override fun diskUsage() = DiskUsageViewModel(diskUsageManager, coroutineScope)
}
