/*
 * Builds the detail page for one available tool and handles its install, cancel and "explored"
 * actions. The state flow finds the channel in the tool manager's map whose build is the latest
 * stable build. It then combines that channel with the current translations to build the overview
 * and the install footer. install looks up a build in availableTools, asks for license acceptance
 * in the given scope, installs the build and then records Installed freshness. The version list
 * gets the same inputs through ToolVersionsViewModel.
 */
package com.jetbrains.toolbox.viewmodel

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.model.Freshness
import com.jetbrains.toolbox.settings.StorageManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n

class AvailableToolMetaViewModel(
  private val toolWithVersions: ToolWithVersions,
  private val availableTools: StateFlow<AvailableTools>,
  private val toolManager: ToolManager,
  private val uiLicenseAgreementManager: UILicenseAgreementManager,
  private val storageManager: StorageManager,
  i18nState: StateFlow<I18n>,
  private val scope: CoroutineScope,
) {
  val toolVersionsViewModel = ToolVersionsViewModel(
    toolWithVersions = toolWithVersions,
    toolManager = toolManager,
    availableTools = availableTools,
    uiLicenseAgreementManager = uiLicenseAgreementManager,
    i18nState = i18nState,
    scope = scope
  )

  /**
   * This is recomputed on every change to the channel map, and it is null when no channel runs the
   * latest stable build.
   */
  private val toolInstanceEntry = toolManager.model.mapState { findToolInstanceEntry(it) }

  val state = combineStates(toolInstanceEntry, i18nState){ toolInstanceEntry, i18n ->
    buildState(toolInstanceEntry = toolInstanceEntry, i18n = i18n)
  }

  fun install(distributionId: DistributionId) {
    // If no build matches this tool, version and build number, the method returns without
    // launching anything.
    val build = availableTools.value.get(
      applicationType = distributionId.toolId,
      version = distributionId.versionName,
      buildNumber = distributionId.buildNumber
    ) ?: return

    scope.launch {
      // The install and the freshness update run only after the agreement is accepted; if it is
      // declined, the coroutine just ends.
      if (uiLicenseAgreementManager.acceptLicenseAgreement(build)) {
        toolManager.install(build)
        // The launch date is read from the current availableTools value after the install, and a
        // null date is passed on as it is.
        val toolVersion = availableTools.value.tools[ApplicationType(distributionId.toolId)]
        val date = toolVersion?.tool?.launched?.date

        storageManager.setToolFreshness(
          menuItemId = distributionId.toolId,
          eventDate = date,
          freshness = Freshness.Installed
        )
      }
    }
  }

  fun cancelInstallation(channelId: ChannelId) {
    toolManager.cancelInstallOrUpdate(channelId)
  }

  fun explored() {
    val toolId = toolWithVersions.tool.applicationType

    // For some reason storageManager.setToolFreshness needs a date, because of this fetch the tool version
    val toolVersion = availableTools.value.tools[ApplicationType(toolId)]
    val date = toolVersion?.tool?.launched?.date

    storageManager.setToolFreshness(
      menuItemId = toolId,
      eventDate = date,
      freshness = Freshness.Explored
    )
  }

  /**
   * Channels are matched only by build number, so when several channels hold that build, the first
   * one in the map's iteration order wins.
   */
  private fun findToolInstanceEntry(map: Map<ChannelId, ChannelState>): Map.Entry<ChannelId, ChannelState>? {
    val latestVersion = toolWithVersions.stableVersionWithBuilds
    val latestBuild = latestVersion.latestBuild

    val toolInstanceEntry = map.entries.firstOrNull { entry ->
      entry.value.tool.buildNumber == latestBuild.id
    }

    return toolInstanceEntry
  }

  private fun buildState(
    toolInstanceEntry: Map.Entry<ChannelId, ChannelState>?,
    i18n: I18n
  ): AvailableToolMetaViewState {
    val tool = toolWithVersions.tool
    val toolId = tool.applicationType
    val toolName = tool.name

    val latestVersion = toolWithVersions.stableVersionWithBuilds
    val latestBuild = latestVersion.latestBuild

    val channelId = toolInstanceEntry?.key?.id
    val toolStatus = toolInstanceEntry?.value

    // Only Idle and Uninstalling count as installed, so an installing channel leaves this false
    // and its progress can still show.
    val isInstalled =
      toolInstanceEntry != null && (toolStatus is ChannelState.Idle || toolStatus is ChannelState.Uninstalling)


    // When the product overview has no links, this falls back to a single homepage link labelled
    // with the tool's name.
    val additionalLinks = tool.productOverview?.additionalLinks ?: listOf(
      ProductOverviewAdditionalLink(
        id = "homepage",
        label = i18n.tr("{{appName}} homepage", "appName" to toolName),
        linkUrl = i18n.tr(tool.homeUrl)
      )
    )

    // The overview's primary action and the footer button share this id, so both install the
    // latest stable build.
    val latestDistributionId = DistributionId(
      toolId = toolId,
      versionName = latestVersion.version.name,
      buildNumber = latestBuild.id
    )

    return AvailableToolMetaViewState(
      toolId = toolId,
      toolName = toolName,
      overview = ToolOverviewViewState(
        toolId = toolId,
        description = tool.productOverview?.let { i18n.tr(it.htmlDescription) } ?: i18n.tr(tool.description),
        links = additionalLinks.map { additionalLink -> additionalLink.toToolLink(toolId, i18n) },
        versionLabel = latestVersion.version.name,
        primaryAction = latestDistributionId
      ),
      footer = ToolInstallFooterViewState(
        label = i18n.tr("Install {{appName}}", "appName" to "$toolName ${latestVersion.version.name}"),
        distributionId = latestDistributionId,
        channelId = channelId,
        installProgress = toolStatus
          ?.takeIf {
            // Refreshing and ApplyingConfigurator produce no progress row, even though the channel
            // exists.
            !isInstalled &&
              it !is ChannelState.Refreshing &&
              it !is ChannelState.ApplyingConfigurator
          }
          ?.let {
            InstallProgressViewState(
              estatePhrase = it.displayNameStateFlow(i18n),
              progress = (it as? ChannelState.Measurable)?.progress
            )
          }
      ).takeIf { !isInstalled }
    )
  }
}
