/*
 * Builds a fresh view model for each screen or dialog request and hands it the shared managers,
 * state flows and coroutine scope held here. Tool data comes from the availableTools StateFlow.
 * Lookups by application type read its current value once. The flow itself is also passed along,
 * so view models can follow later changes. Every view model that takes license handling shares one
 * UILicenseAgreementManager. Unless a scope is injected, they also share one coroutine scope.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.intellij.vmoptions.VmOptionsSynchronizer
import com.jetbrains.toolbox.manager.OSIntegrationManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.UpdateManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.launcher.ToolLauncher
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.util.getOrderedTools
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.InstallToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.StateFlow
import name.kropp.kotlinx.gettext.I18n
import okio.FileSystem

/**
 * The default scope uses a SupervisorJob, so a coroutine that fails in one view model cancels
 * neither the scope nor the coroutines of the others. Its work runs on Dispatchers.Default.
 */
class ToolViewManagerImpl(
    private val availableTools: StateFlow<AvailableTools>,
    private val toolManager: ToolManager,
    private val updateManager: UpdateManager,
    private val toolLauncher: ToolLauncher,
    private val osIntegrationManager: OSIntegrationManager,
    private val snackbarManager: SnackbarManager,
    private val licenseAgreementManager: LicenseAgreementManager,
    private val settingsManager: SettingsManager,
    private val uiGlobalState: UIGlobalState,
    private val i18nState: StateFlow<I18n>,
    private val vmOptionsSynchronizer: VmOptionsSynchronizer,
    private val fileSystem: FileSystem,
    private val coroutineScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
) : ToolViewManager {

    /**
     * Created once per manager, so every view model that asks for license acceptance goes through
     * the same UIGlobalState and the same acceptance store.
     */
    private val uiLicenseAgreementManager: UILicenseAgreementManager =
        UILicenseAgreementManager(uiGlobalState, licenseAgreementManager)

    override fun toolsList(): ToolsListViewModel {
        // The tool order is computed from toolManager and settingsManager at the moment this
        // method is called, and is passed in as a fixed list. availableTools, by contrast, is
        // passed as a live flow.
        return ToolsListViewModel(
            availableTools,
            toolManager,
            getOrderedTools(toolManager, settingsManager),
            settingsManager,
            uiLicenseAgreementManager,
            toolLauncher,
            i18nState,
            coroutineScope
        )
    }

    /**
     * Reads a snapshot of the flow's current value. It returns null when the map has no entry for
     * toolId.
     */
    private fun getToolWithVersions(toolId: ApplicationType): ToolWithVersions? = availableTools.value.tools[toolId]

    /**
     * Returns null instead of a view model when getToolWithVersions finds no entry, so callers
     * must handle a missing tool. The same holds for getToolVersionsViewModel.
     */
    override fun availableToolMeta(toolId: ApplicationType) = getToolWithVersions(toolId)?.let {
        AvailableToolMetaViewModel(
            it,
            availableTools,
            toolManager,
            uiLicenseAgreementManager,
            i18nState,
            coroutineScope
        )
    }

    /**
     * Unlike the lookups by application type, this never returns null, because the channelId is
     * handed to the view model unchecked.
     */
    override fun installedToolMeta(channelId: String): InstalledToolMetaViewModel {
        return InstalledToolMetaViewModel(
            channelId,
            availableTools,
            toolManager,
            osIntegrationManager,
            snackbarManager,
            vmOptionsSynchronizer,
            i18nState,
            fileSystem,
            coroutineScope,
        )
    }

    override fun getToolVersionsViewModel(toolId: ApplicationType): ToolVersionsViewModel? {
        return getToolWithVersions(toolId)?.let {
            ToolVersionsViewModel(
                it,
                toolManager,
                availableTools,
                uiLicenseAgreementManager,
                coroutineScope
            )
        }
    }

    override fun getWhatsNewInAvailableToolViewModel(distributionId: DistributionId): WhatsNewInAvailableToolViewModel {
        return WhatsNewInAvailableToolViewModel(
            distributionId,
            toolManager,
            availableTools,
            uiLicenseAgreementManager,
            coroutineScope
        )
    }

    override fun getWhatsNewInInstalledToolViewModel(
        channelId: String,
        displayForUpdate: Boolean
    ): WhatsNewInInstalledToolViewModel {
        // This view model gets neither the license manager nor a coroutine scope, only the tool
        // manager and the available-tools flow.
        return WhatsNewInInstalledToolViewModel(channelId, displayForUpdate, toolManager, availableTools)
    }

    override fun licenseAgreement(licenseAgreement: LicenseAgreement, toolName: String): LicenseAgreementViewModel {
        // Receives the underlying licenseAgreementManager rather than the shared UI wrapper,
        // together with uiGlobalState.
        return LicenseAgreementViewModel(licenseAgreement, toolName, licenseAgreementManager, uiGlobalState)
    }

    override fun proposeInstall(toolBuild: ToolBuild): InstallToolViewModel {
        return InstallToolViewModel(toolBuild, uiGlobalState, updateManager, toolManager)
    }
}
