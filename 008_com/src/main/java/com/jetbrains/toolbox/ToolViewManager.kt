/*
 * Declares the factory that screens use to get their view models: tools list, per-tool details,
 * version lists, what's-new pages, self-update, license agreement, install proposal and disk
 * usage. Callers pick the method for the screen they open and hold the returned object. Two
 * lookups by ApplicationType are nullable because the implementation resolves them against the
 * current tool catalogue.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolBuild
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

interface ToolViewManager {

    fun toolsList(): ToolsListViewModel

    /**
     * Returns null when the implementation finds no entry for toolId in the catalogue snapshot
     * taken at call time.
     */
    fun availableToolMeta(toolId: ApplicationType): AvailableToolMetaViewModel?

    fun installedToolMeta(channelId: ChannelId): InstalledToolMetaViewModel

    /**
     * Null under the same rule as availableToolMeta: the id must already be in the catalogue.
     */
    fun getToolVersionsViewModel(toolId: ApplicationType): ToolVersionsViewModel?

    fun getWhatsNewInAvailableToolViewModel(distributionId: DistributionId): WhatsNewInAvailableToolViewModel

    /**
     * The displayForUpdate flag is passed through unchanged to the view model.
     */
    fun getWhatsNewInInstalledToolViewModel(channelId: ChannelId, displayForUpdate: Boolean): WhatsNewInInstalledToolViewModel

    fun selfUpdateViewModel(): SelfUpdateViewModel

    fun licenseAgreement(licenseAgreement: LicenseAgreement, toolName: String): LicenseAgreementViewModel

    fun proposeInstall(toolBuild: ToolBuild): InstallToolViewModel

    fun diskUsage(): DiskUsageViewModel
}
