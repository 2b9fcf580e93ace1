/*
 * Backs a screen listing the versions of one tool, where each version row is built from its newest
 * build and can be installed or cancelled. The companion's create combines the ordered tool
 * states, the available versions, the available tool and the language into one state flow of rows
 * in descending build-number order. install and cancel only launch coroutines in the given scope
 * and return at once. install looks up the build, then shows the install dialog and then the
 * license prompt before asking the manager to install. Non-fatal environment errors from that path
 * are shown as snackbar messages.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.UILicenseAgreementManager
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.lastOrAwait
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.gateway.error.EnvironmentError
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.platform.tools.ToolId
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ToolVersionsViewModelImpl(
  private val isRemote: Boolean,
  override val state: StateFlow<ToolVersionsUiState>,
  private val toolStateManager: ToolStateManager,
  private val uiLicenseAgreementManager: UILicenseAgreementManager,
  private val snackbarManager: SnackbarManager,
  private val toolInstallationDialog: ToolInstallationDialog,
  private val i18n: StateFlow<I18n>,
  private val scope: CoroutineScope
) : ToolVersionsViewModel {

  /**
   * Because the condition uses &&, the license prompt is shown only after the dialog returns true.
   * The caller never sees the outcome: errors surface only as a snackbar or as a fatal error
   * rethrown inside the launched coroutine.
   */
  override fun install(id: DistributionId, toolName: String, isUnmanaged: Boolean) {
    scope.launch {
      try {
        // A distribution no longer in the feed is ignored without any message.
        val build = toolStateManager.getAvailableToolBuild(id.toolId, id.versionName, id.buildNumber).lastOrAwait() ?: return@launch
        // Installation starts only after the install dialog and the license are accepted; declining does nothing.
        if (toolInstallationDialog.showDialog(toolStateManager.canInstall(id.toolId, id.versionName, id.buildNumber)) &&
          uiLicenseAgreementManager.acceptLicenseAgreement(toolName, build.licenseAgreement)) {
          toolStateManager.install(id.toolId, id.versionName, id.buildNumber, isUnmanaged)
        }
      }
      catch (e: EnvironmentError) {
        // Fatal environment errors are rethrown into the scope; all others become a snackbar
        // message.
        if (isFatal(e)) throw e

        // Reports the error from a separate coroutine, so the failed install coroutine ends
        // without waiting for the snackbar.
        notifyError(e)
      }
    }
  }

  /**
   * Unlike install, errors from cancelInstallOrUpdate are not caught here and go straight to the
   * scope.
   */
  override fun cancel(channelId: ChannelId) {
    scope.launch {
      toolStateManager.cancelInstallOrUpdate(channelId)
    }
  }

  override fun isRemote(): Boolean = isRemote

  private fun notifyError(error: EnvironmentError) {
    scope.launch {
      // The message is localized with the language current when the snackbar is built.
      snackbarManager.showSnackbar(snackbarManager.inAppNotification(error.localized.localize(i18n.value)))
    }
  }

  companion object{
    suspend fun create(
      toolId: ToolId,
      toolName: String,
      isRemote: Boolean,
      toolStateManager: ToolStateManager,
      uiLicenseAgreementManager: UILicenseAgreementManager,
      snackbarManager: SnackbarManager,
      toolInstallationDialog: ToolInstallationDialog,
      i18nState: StateFlow<I18n>,
      scope: CoroutineScope
    ): ToolVersionsViewModelImpl {
      // The mapping runs again whenever any of the four sources emits, so a language change also
      // rebuilds each row's status label.
      val state = combineStates(
        toolStateManager.getOrderedTools(toolId),
        toolStateManager.getAvailableVersions(toolId),
        toolStateManager.getAvailableTool(toolId),
        i18nState
      ) { toolWithStates, availableVersions, availableTool, i18n ->
        availableVersions.versions.map { version ->
          val newestBuild = version.latestBuild

          // Only the newest build of each version is matched; if several tool states match, the
          // last one in the ordered list wins. With no match the version shows as not installed
          // and actionable.
          val uniqueStateForVersion = toolWithStates.lastOrNull { it.second.toolId == toolId && it.second.buildNumber == newestBuild.id }
          // Null when no tool state matched, which selects the defaults below: not installed,
          // idle, not cancelable, with no channel, status or progress.
          val toolState = uniqueStateForVersion?.second?.state

          // isDefault marks the version whose name equals the stable version's name. A progress
          // view model is created only when the matched state is Updating. channelId is the first
          // element of the matched pair, and cancel needs it for that row.
          ToolVersionUiState(
            toolId, toolName, version.versionName, newestBuild.released, newestBuild.id, DistributionId(toolId, version.versionName, newestBuild.id),
            isDefault = version.versionName == availableTool.stableVersion.name,
            isInstalled = toolState?.isInstalled ?: false,
            isIdle = toolState?.isIdle ?: true,
            whatsNewAvailable = version.whatsNewAvailable,
            channelId = uniqueStateForVersion?.first,
            status = toolState?.displayNameStateFlow(i18n),
            actionProgress = (toolState as? ToolDescription.State.Updating)?.progressState?.let { ActionProgressViewModelImpl(it, i18nState) },
            isCancelable = toolState?.isCancelable ?: false,
            downloadSize = newestBuild.downloadSize,
            vendorInstalled = newestBuild.vendorInstalled,
          )
        }
          .sortedByDescending { version -> version.buildNumber }
          .let { ToolVersionsUiState(toolName, it) }
      }
      // The same i18nState passed to the combined flow is also kept so that notifyError can
      // localize snackbar text.
      return ToolVersionsViewModelImpl(isRemote, state, toolStateManager, uiLicenseAgreementManager, snackbarManager, toolInstallationDialog, i18nState, scope)
    }
  }
}
