package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.feed.ApplicationType
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n

class ToolVersionsViewModelImpl(
  private val availableTools: StateFlow<AvailableTools>,
  override val state: StateFlow<ToolVersionsUiState>,
  private val toolStateManager: ToolStateManager,
  private val uiLicenseAgreementManager: UILicenseAgreementManager,
  private val snackbarManager: SnackbarManager,
  private val i18n: StateFlow<I18n>,
  private val scope: CoroutineScope
) : ToolVersionsViewModel {

  override fun install(distributionId: DistributionId, toolName: String) {
    // A distribution no longer in the current available tools is ignored without any message.
    val tool = availableTools.value[distributionId.toolId, distributionId.versionName, distributionId.buildNumber] ?: return
    scope.launch {
      try {
        // Installation starts only after the license is accepted; declining does nothing.
        if (uiLicenseAgreementManager.acceptLicenseAgreement(tool.tool.name, tool.tool.licenseAgreement)) {
          toolStateManager.install(distributionId.toolId, distributionId.versionName, distributionId.buildNumber)
        }
      }
      catch (e: EnvironmentError) {
        // Fatal environment errors are rethrown into the scope; all others become a snackbar
        // message.
        if (e.isFatal) throw e

        notifyError(e)
      }
    }
  }

  override fun cancel(channelId: ChannelId) {
    scope.launch {
      toolStateManager.cancelInstallOrUpdate(channelId)
    }
  }

  private fun notifyError(error: EnvironmentError) {
    scope.launch {
      // The message is localized with the language current when the snackbar is built.
      snackbarManager.showSnackbar(snackbarManager.inAppNotification(error.localized.localize(i18n.value)))
    }
  }

  companion object{
    suspend fun create(
      toolId: ApplicationType,
      toolName: String,
      toolStateManager: ToolStateManager,
      uiLicenseAgreementManager: UILicenseAgreementManager,
      snackbarManager: SnackbarManager,
      i18nState: StateFlow<I18n>,
      scope: CoroutineScope
    ): ToolVersionsViewModelImpl {
      val availableTools = toolStateManager.getAvailableTools()
      // Suspends until the available tools contain an entry for toolId; that first entry is kept
      // as a fallback for later updates.
      val availableTool = availableTools.map { it.tools[toolId] }.filterNotNull().first()

      val state = toolStateManager.getOrderedTools().combineStates(availableTools, i18nState) { toolWithStates, availableTools, i18n ->
        val updatedTool = availableTools.tools[toolId] ?: availableTool
        val versions = updatedTool.versions
        val stableVersion = updatedTool.stableVersionWithBuilds

        versions.map { version ->
          val newestBuild = version.latestBuild

          // Only the newest build of each version is matched; if several tool states match, the
          // last one in the ordered list wins. With no match the version shows as not installed
          // and actionable.
          val uniqueStateForVersion = toolWithStates.lastOrNull { it.second.toolId == toolId && it.second.buildNumber == version.latestBuild.id }

          ToolVersionUiState(
            toolId, toolName, version.version.name, newestBuild.released, newestBuild.id, DistributionId(toolId, version.version.name, newestBuild.id),
            isPreview = version == stableVersion,
            isInstalled = uniqueStateForVersion?.second?.state?.isInstalled ?: false,
            isActionAllowed = uniqueStateForVersion?.second?.state?.isIdle ?: true,
            whatsNew = version.version.whatsNew,
            channelId = uniqueStateForVersion?.first?.value,
            displayingName = uniqueStateForVersion?.second?.state?.displayNameStateFlow(i18n),
            progressState = (uniqueStateForVersion?.second?.state as? ToolDescription.Companion.State.Updating)?.progressState?.let { ActionProgressViewModelImpl(it, i18nState) }
          )
        }
          .sortedByDescending { version -> version.buildNumber }
          .let { ToolVersionsUiState(toolName, it) }
      }
      return ToolVersionsViewModelImpl(availableTools, state, toolStateManager, uiLicenseAgreementManager, snackbarManager, i18nState, scope)
    }
  }
}
