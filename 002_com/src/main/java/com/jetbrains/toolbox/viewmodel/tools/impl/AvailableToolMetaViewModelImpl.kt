package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.feed.ProductOverviewAdditionalLink
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription.Companion.State
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.toToolLink
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallFooterViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolOverviewViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n

internal class AvailableToolMetaViewModelImpl private constructor(
  override val toolVersionsViewModel: ToolVersionsViewModel,
  override val state: StateFlow<AvailableToolMetaViewState>,
  private val toolId: ApplicationType,
  private val availableTools: StateFlow<AvailableTools>,
  private val toolStateManager: ToolStateManager,
  private val uiLicenseAgreementManager: UILicenseAgreementManager,
  private val scope: CoroutineScope,
) : AvailableToolMetaViewModel {

  companion object {
    /**
     * Suspends until the tool is available, as explained below.
     */
    suspend fun create(
      toolId: ApplicationType,
      toolName: String,
      toolStateManager: ToolStateManager,
      uiLicenseAgreementManager: UILicenseAgreementManager,
      snackbarManager: SnackbarManager,
      i18nState: StateFlow<I18n>,
      scope: CoroutineScope,
    ): AvailableToolMetaViewModelImpl {

      val availableTools = toolStateManager.getAvailableTools()
      val orderedTools = toolStateManager.getOrderedTools()

      val toolVersionsViewModel =
        ToolVersionsViewModelImpl.create(
          toolId = toolId,
          toolName = toolName,
          toolStateManager = toolStateManager,
          uiLicenseAgreementManager = uiLicenseAgreementManager,
          snackbarManager = snackbarManager,
          i18nState = i18nState,
          scope = scope,
        )

      // the ordered entry whose build matches the latest stable build of this tool
      val toolInstanceEntry = orderedTools.combineStates(availableTools) { tools, currentTools ->
        val latestBuild =
          currentTools.tools[toolId]?.stableVersionWithBuilds?.latestBuild ?: return@combineStates null

        // Null when no ordered entry's build matches the latest stable build, for example when
        // only an older build is present. The view then treats the tool as not installed and has
        // no channel to cancel.
        tools.firstOrNull { it.second.buildNumber == latestBuild.id }
      }


      // Suspends until this tool first appears in the available tools, so create does not return
      // before then. The snapshot taken here stands in whenever a later update no longer lists the
      // tool.
      val availableTool = availableTools
        .map { it.tools[toolId] }
        .filterNotNull()
        .first()

      val state = availableTools
        .combineStates(toolInstanceEntry, i18nState) { currentTools, entry, i18n ->

          val currentTool = currentTools.tools[toolId] ?: availableTool

          val channelId = entry?.first
          val toolStatus = entry?.second?.state
          val stableVersion = currentTool.stableVersionWithBuilds
          val latestBuild = stableVersion.latestBuild


          // Both checks are needed: there must be a matching entry and its state must report
          // installed. An entry that is still updating keeps the install footer visible.
          val isInstalled = entry != null && toolStatus?.isInstalled() == true

          val productOverview = currentTool.tool.productOverview
          // When the overview has no additional links, a single homepage link is built from the
          // tool name and home URL.
          val links =
            productOverview?.additionalLinks ?: listOf(
              ProductOverviewAdditionalLink(
                title = i18n.tr("{{appName}} homepage", "appName" to toolName),
                url = i18n.tr(currentTool.tool.homeUrl),
                id = "homepage",
              )
            )

          // Always points at the latest build of the stable version, for example version "2024.1"
          // with that version's latest build id.
          val bestDistribution =
            DistributionId(
              toolId,
              versionName = stableVersion.version.name,
              buildNumber = latestBuild.id,
            )

          // The install footer is null once the latest stable build is installed. Its progress is
          // set only while that entry's state is Updating.
          AvailableToolMetaViewState(
            toolId = toolId,
            toolName = toolName,
            overview = ToolOverviewViewState(
              toolId = toolId,
              description =
                currentTool.tool.productOverview?.let { i18n.tr(it.htmlDescription) } ?: i18n.tr(currentTool.tool.description),
              links = links.map { link -> link.toToolLink(toolId = toolId, i18n) },
              versionName = stableVersion.version.name,
              bestDistribution),
            installFooterState =
              if (!isInstalled) ToolInstallFooterViewState(
                title = i18n.tr("Install {{appName}}", "appName" to "$toolName ${stableVersion.version.name}"),
                distributionId = bestDistribution,
                cancellationChannelId = channelId,
                installProgress =
                  if (toolStatus is State.Updating)
                    InstallProgressViewState(
                      status = toolStatus.displayNameStateFlow(i18n),
                      progress = toolStatus.progressState
                        ?.let { progress -> ActionProgressViewModelImpl(progress, i18nState) },
                    )
                  else null,
              )
              else null
          )
        }

      return AvailableToolMetaViewModelImpl(
        toolVersionsViewModel = toolVersionsViewModel,
        state = state,
        toolId = toolId,
        availableTools = availableTools,
        toolStateManager = toolStateManager,
        uiLicenseAgreementManager = uiLicenseAgreementManager,
        scope = scope,
      )
    }

  }

  override fun explored() {
    scope.launch {
      toolStateManager.explored(toolId)
    }
  }

  override fun install(distributionId: DistributionId) {
    // Returns without effect when the requested distribution is not in the current snapshot.
    val build =
      availableTools
        .value
        .get(
          toolId = distributionId.toolId,
          versionName = distributionId.versionName,
          buildNumber = distributionId.buildNumber,
        ) ?: return

    scope.launch {
      // The license prompt runs before installation. If the user declines, nothing is installed.
      val userAcceptedLicense =
        uiLicenseAgreementManager.acceptLicenseAgreement(build.tool.name, build.tool.licenseAgreement)

      if (userAcceptedLicense) {
        toolStateManager.install(distributionId.toolId, distributionId.versionName, distributionId.buildNumber)
      }
    }
  }

  override fun cancelInstallation(channelId: ChannelId) {
    scope.launch {
      toolStateManager.cancelInstallOrUpdate(channelId)
    }
  }
}
