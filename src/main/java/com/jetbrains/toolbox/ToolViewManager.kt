/*
 * Declares the factory through which the UI gets view models for tool screens. Available tools are
 * addressed by a ToolId plus a display name, and installed tools by a ChannelId. Install proposals
 * take a concrete build and the caller's coroutine scope. Only the subscription lookup has a
 * nullable result.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.feedjet.FeedjetBuilds
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.LicenseAgreement
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.subscription.SubscriptionId
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.KitchenSinkViewModel
import com.jetbrains.toolbox.viewmodel.LicenseAgreementViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.MainFooterViewModel
import com.jetbrains.toolbox.viewmodel.tools.SubscriptionOverviewViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import com.jetbrains.toolbox.viewmodel.tools.ToolsListViewModel
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import com.jetbrains.toolbox.viewmodel.tools.impl.InstallToolViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInAvailableToolViewModel
import kotlinx.coroutines.CoroutineScope

interface ToolViewManager {
    fun toolsList(): ToolsListViewModel
    fun mainFooter(): MainFooterViewModel
    /**
     * Takes the tool name as a plain String, while installedToolMeta takes a ChannelId.
     */
    fun availableToolMeta(toolId: ToolId, toolName: String): AvailableToolMetaViewModel
    fun installedToolMeta(channelId: ChannelId): InstalledToolMetaViewModel
    /**
     * The only nullable return in this interface, so callers must handle a subscription id that
     * yields no view model.
     */
    fun getAvailableSubscriptionViewModel(subscriptionId: SubscriptionId): SubscriptionOverviewViewModel?
    fun getToolVersionsViewModel(toolId: ToolId, toolName: String): ToolVersionsViewModel
    fun getWhatsNewInAvailableToolViewModel(distributionId: DistributionId): WhatsNewInAvailableToolViewModel
    fun getWhatsNewInInstalledToolViewModel(channelId: ChannelId, displayForUpdate: Boolean): WhatsNewInInstalledToolViewModel
    /**
     * Takes the tool name as a plain String alongside the agreement itself.
     */
    fun licenseAgreement(licenseAgreement: LicenseAgreement, toolName: String): LicenseAgreementViewModel
    /**
     * Returns the concrete InstallToolViewModelImpl rather than an interface. Both feedjetBuilds
     * and channelId may be null, and the coroutine scope comes from the caller.
     */
    fun proposeInstall(toolBuild: ToolBuild, feedjetBuilds: FeedjetBuilds?, channelId: ChannelId?, scope: CoroutineScope): InstallToolViewModelImpl
    fun kitchenSink(): KitchenSinkViewModel
}
