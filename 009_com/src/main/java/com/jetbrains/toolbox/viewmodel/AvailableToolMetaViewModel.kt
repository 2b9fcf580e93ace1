/*
 * Exposes the view state for one available tool's overview and install footer, based on its stable
 * version's latest build. The state flow is built from the tool manager's channel map and the I18n
 * value through buildState, which matches a channel by build number to report install status.
 * install looks the build up in availableTools, asks for license acceptance, then installs within
 * scope; the nested ToolVersionsViewModel is given the same dependencies.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.BuildNumber
import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n

class AvailableToolMetaViewModel(
    toolWithVersions: ToolWithVersions,
    private val availableTools: StateFlow<AvailableTools>,
    private val toolManager: ToolManager,
    private val uiLicenseAgreementManager: UILicenseAgreementManager,
    i18nState: StateFlow<I18n>,
    private val scope: CoroutineScope,
) {
	val toolVersionsViewModel = ToolVersionsViewModel(toolWithVersions, toolManager, availableTools, uiLicenseAgreementManager, scope)
	val state: StateFlow<AvailableToolMetaViewState> = toolManager.model.combineStates(i18nState) { data, i18n ->
		buildState(toolWithVersions, data, i18n)
	}

	/**
	 * Asks the user to accept the license agreement and, once accepted, installs the build in a fire and forget manner.
	 */
	fun install(distributionId: DistributionId) {
        // If no build matches the tool, version name and build number, the call does nothing.
        availableTools.value.get_pxhtFfg(
            distributionId.toolId_UtVBrGo,
            distributionId.versionName,
            distributionId.buildNumber_Y_E1uuk
        ) ?. let { build ->
            scope.launch {
                // The license prompt runs inside the coroutine, so install returns at once, and
                // installation only starts when acceptance returns true.
                if (uiLicenseAgreementManager.acceptLicenseAgreement(build)) {
                    toolManager.install_vbEWwUI(build)
                }
            }
        }
	}

	fun cancelInstallation_CH08qv8(channelId: String) = toolManager.cancelInstallOrUpdate_CH08qv8(channelId)

	private fun buildState(
		toolWithVersions: ToolWithVersions,
		channelStates: Map<ChannelId, ChannelState>,
		i18n: I18n
	): AvailableToolMetaViewState {
    val tool = toolWithVersions.tool
    val toolId = tool.applicationType_UtVBrGo
    val toolName = tool.name
    val stableVersion = toolWithVersions.stableVersionWithBuilds
    val latestBuild = stableVersion.latestBuild

		// Picks the first channel whose tool build equals the stable latest build; if none
		// matches, channelId and toolStatus stay null.
		val toolInstanceEntry = channelStates.entries.firstOrNull { BuildNumber.equals_impl0(it.value.tool.buildNumber_Y_E1uuk, latestBuild.id_Y_E1uuk) }
		val channelId = toolInstanceEntry?.key?.unbox_impl()
		val toolStatus = toolInstanceEntry?.value
		
		// Only Idle or Uninstalling channels count as installed, so any other channel state
		// reports not installed.
		val isInstalled = toolInstanceEntry != null && (toolStatus is ChannelState.Idle || toolStatus is ChannelState.Uninstalling)

		val productOverview = tool.productOverview
		// One distribution, the stable version's latest build, is shared by the overview and the
		// footer.
		val bestDistribution = DistributionId(toolId, stableVersion.version.name, latestBuild.id_Y_E1uuk)
		val description = productOverview?.let { i18n.tr(it.htmlDescription) } ?: i18n.tr(tool.description)
		// When productOverview?.additionalLinks yields null, a single homepage link is built from
		// tool.homeUrl.
		var links: List<ProductOverviewAdditionalLink> = productOverview?.additionalLinks ?: listOf(
      ProductOverviewAdditionalLink("homepage", i18n.tr("{{appName}} homepage", "appName" to toolName), i18n.tr(tool.homeUrl))
    )
    
    return AvailableToolMetaViewState(
			toolId,
			toolName,
			ToolOverviewViewState(
				toolId,
				description,
				links.map { it.toToolLink_Szm_BC0(toolId, i18n) },
				stableVersion.version.name,
				bestDistribution
			),
			ToolInstallFooterViewState(
        toolName,
        stableVersion.version.name,
        isInstalled,
        channelId,
        toolStatus,
        bestDistribution,
        true
      )
		)
	}
}
