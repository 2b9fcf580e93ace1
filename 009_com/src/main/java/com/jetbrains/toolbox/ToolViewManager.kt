/*
 * Declares the factory the tools UI uses for its view models: the tools list, per-product
 * metadata, versions and what's-new views, license screens and install proposals. Lookups by
 * product id for available metadata and versions return nullable results, while the other methods
 * always return a view model.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feed.LicenseAgreement
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.InstallToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel

interface ToolViewManager {
    fun toolsList(): ToolsListViewModel
    /**
     * Nullable result, so callers must handle a product id with no available-tool view model.
     */
    fun availableToolMeta_lOMW6pk(productId: String): AvailableToolMetaViewModel?
    fun installedToolMeta_CH08qv8(productInstallName: String): InstalledToolMetaViewModel
    fun getToolVersionsViewModel_lOMW6pk(productId: String): ToolVersionsViewModel?
    fun getWhatsNewInAvailableToolViewModel(distributionId: DistributionId): WhatsNewInAvailableToolViewModel
    fun getWhatsNewInInstalledToolViewModel_R5oYZt4(
        productId: String,
        latestFirst: Boolean
    ): WhatsNewInInstalledToolViewModel

    fun licenseAgreement(licenseAgreement: LicenseAgreement, install: String): LicenseAgreementViewModel
    /**
     * Takes a concrete ToolBuild, so the build is picked before the view model exists.
     */
    fun proposeInstall(
        toolBuild: ToolBuild
    ): InstallToolViewModel
}
