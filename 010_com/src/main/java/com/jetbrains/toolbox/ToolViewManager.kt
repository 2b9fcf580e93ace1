package com.jetbrains.toolbox

import com.jetbrains.toolbox.enterprise.ToolboxEnterpriseMachineConfigSuggestion
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel
import com.jetbrains.toolbox.viewmodel.enterprise.JoinEnterpriseViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.AvailableToolMetaViewModelImpl as LocalAvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl as LocalInstallToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolVersionsViewModelImpl as LocalToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.ToolsListViewModelImpl as LocalToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInAvailableToolViewModelImpl as LocalWhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.WhatsNewInInstalledToolViewModelImpl as LocalWhatsNewInInstalledToolViewModel

/**
 * Provides the view models of the tool views.
 */
interface ToolViewManager {
    /**
     * The main view, showing both installed and available tools.
     */
    fun toolsList(): LocalToolsListViewModel

    /**
     * Meta view for the available tool view.
     *
     * This will be for a specific available tool.
     */
    fun availableToolMeta(toolId: String): LocalAvailableToolMetaViewModel?

    /**
     * Meta view for the installed tool view.
     *
     * This will describe a specific installed tool.
     */
    fun installedToolMeta(toolId: String): InstalledToolMetaViewModel

    /**
     * Get the view model for all channels of this particular tool
     */
    fun getToolVersionsViewModel(toolId: String): LocalToolVersionsViewModel?

    /**
     * Get the view model describing another version of an available tool
     */
    fun getWhatsNewInAvailableToolViewModel(distributionId: DistributionId): LocalWhatsNewInAvailableToolViewModel

    /**
     * Get the view model describing another version of an already installed tool
     */
    fun getWhatsNewInInstalledToolViewModel(toolId: String, isNew: Boolean) : LocalWhatsNewInInstalledToolViewModel

    /**
     * Displays the license agreement for a tool
     */
    fun licenseAgreement(agreement: LicenseAgreement, name: String): LicenseAgreementViewModel

    /**
     * View model for joining an enterprise server based on the given suggestion.
     */
    fun joinEnterprise(suggestion: ToolboxEnterpriseMachineConfigSuggestion): JoinEnterpriseViewModel

    /**
     * Initiate the installation of a tool
     * @param build Selected version of the tool.
     */
    fun proposeInstall(build: ToolBuild): LocalInstallToolViewModel
}
