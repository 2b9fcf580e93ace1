/*
 * Builds the view model for one tool's catalog entry: create reads the tool's feed data and its
 * ordered installed entries from ToolStateManager, matches the entry for the current stable
 * version, and merges both with the localization state into a single view state flow. Alongside
 * it, a ToolVersionsViewModel is created with the same dependencies and exposed unchanged. The
 * action methods each launch a coroutine in the shared scope and delegate to ToolStateManager.
 * Install first resolves the requested build, then gates on the installation dialog and license
 * acceptance, and reports non-fatal environment errors through the snackbar.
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
import com.jetbrains.toolbox.tools.model.ToolDescription.State
import com.jetbrains.toolbox.viewmodel.DistributionId
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.ToolLinkViewState
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.gateway.ToolInstallationDialog
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewModel
import com.jetbrains.toolbox.viewmodel.tools.AvailableToolMetaViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolInstallViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolOverviewViewState
import com.jetbrains.toolbox.viewmodel.tools.ToolVersionsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The constructor is private, so instances come only from create, which hands over an
 * already-built state flow; the class itself never recomputes state.
 */
internal class AvailableToolMetaViewModelImpl private constructor(
  override val toolVersionsViewModel: ToolVersionsViewModel,
  override val state: StateFlow<AvailableToolMetaViewState>,
  override val isRemote: Boolean,
  private val toolId: ToolId,
  private val toolStateManager: ToolStateManager,
  private val uiLicenseAgreementManager: UILicenseAgreementManager,
  private val snackbarManager: SnackbarManager,
  private val toolInstallationDialog: ToolInstallationDialog,
  private val i18n: StateFlow<I18n>,
  private val scope: CoroutineScope,
) : AvailableToolMetaViewModel {

  companion object {
    /**
     * The state flows are built before the instance exists, so the returned view model exposes a
     * ready state from the start.
     */
    suspend fun create(
      toolId: ToolId,
      toolName: String,
      isRemote: Boolean,
      toolStateManager: ToolStateManager,
      uiLicenseAgreementManager: UILicenseAgreementManager,
      snackbarManager: SnackbarManager,
      toolInstallationDialog: ToolInstallationDialog,
      i18nState: StateFlow<I18n>,
      scope: CoroutineScope,
    ): AvailableToolMetaViewModelImpl {

      // These two sources feed both the matched entry and the final state, so a change in the feed
      // or in installed entries is reflected without rebuilding the view model.
      val availableTool = toolStateManager.getAvailableTool(toolId)
      val orderedTools = toolStateManager.getOrderedTools(toolId)

      // Shares the same manager, dialog, snackbar and scope as this view model, so installs
      // started from either one go through the same components.
      val toolVersionsViewModel =
        ToolVersionsViewModelImpl.create(
          toolId = toolId,
          toolName = toolName,
          isRemote = isRemote,
          toolStateManager = toolStateManager,
          uiLicenseAgreementManager = uiLicenseAgreementManager,
          snackbarManager = snackbarManager,
          toolInstallationDialog = toolInstallationDialog,
          i18nState = i18nState,
          scope = scope,
        )

      // the installed entry of the latest stable build of this tool
      val toolInstanceEntry = orderedTools.combineStates(availableTool) { tools, currentTool ->
        findInstanceOf(currentTool.stableVersion, tools)
      }

      // Recomputed whenever the feed data, the matched entry or the localization state changes;
      // i18n inside the lambda is the current value, while i18nState is passed to progress view
      // models so they can follow later language changes.
      val state = availableTool
        .combineStates(toolInstanceEntry, i18nState) { currentTool, entry, i18n ->

          val channelId = entry?.first
          // Null when no entry matches the stable version; then isInstalled is false and
          // installProgress stays null, so a plain install footer is shown.
          val toolStatus = entry?.second?.state
          // Both the overview and the install footer read name, build, size and vendor flag from
          // this one stable version, so they always describe the same distribution.
          val stableVersion = currentTool.stableVersion

          // Both checks are needed: there must be a matching entry and its state must report
          // installed. An entry that is still updating keeps the install footer visible.
          val isInstalled = entry != null && toolStatus?.isInstalled == true

          // When the overview has no additional links, a single homepage link is built from the
          // tool name and home URL.
          val links =
            currentTool.additionalLinks?.map { link -> ToolLinkViewState(toolId, link.type, i18n.tr(link.name), i18n.tr(link.link)) }
              ?: listOf(
                ToolLinkViewState(
                  toolId,
                  "homepage",
                  i18n.tr("{{appName}} homepage", "appName" to toolName),
                  i18n.tr(currentTool.homeUrl),
                )
              )

          // Always points at the latest build of the stable version, for example version "2024.1"
          // with that version's latest build id.
          val bestDistribution =
            DistributionId(
              toolId,
              versionName = stableVersion.name,
              buildNumber = stableVersion.latestBuild,
            )

          // The install footer is null once the latest stable build is installed. Its progress is
          // set only while that entry's state is Updating.
          AvailableToolMetaViewState(
            toolId = toolId,
            toolName = toolName,
            icon = currentTool.icon,
            toolOverview = ToolOverviewViewState(
              toolId = toolId,
              description = i18n.tr(currentTool.description),
              links = links,
              versionName = stableVersion.name,
              distributionId = bestDistribution),
            install =
              if (!isInstalled) ToolInstallViewState(
                installText = i18n.tr("Install {{appName}}", "appName" to "$toolName ${stableVersion.name}"),
                distributionId = bestDistribution,
                channelId = channelId,
                installProgress =
                  if (toolStatus is State.Updating)
                    InstallProgressViewState(
                      title = toolStatus.displayNameStateFlow(i18n),
                      actionProgress = toolStatus.progressState
                        ?.let { progress -> ActionProgressViewModelImpl(progress, i18nState) },
                      isCancelable = toolStatus.isCancelable,
                    )
                  else null,
                toolName = toolName,
                downloadSize = stableVersion.downloadSize,
                vendorInstalled = stableVersion.vendorInstalled,
              )
              else null
          )
        }

      // The scope and the i18n flow are kept so the action methods can launch work and localize
      // error messages after construction.
      return AvailableToolMetaViewModelImpl(
        toolVersionsViewModel = toolVersionsViewModel,
        state = state,
        isRemote = isRemote,
        toolId = toolId,
        toolStateManager = toolStateManager,
        uiLicenseAgreementManager = uiLicenseAgreementManager,
        snackbarManager = snackbarManager,
        toolInstallationDialog = toolInstallationDialog,
        i18n = i18nState,
        scope = scope,
      )
    }

  }

  /**
   * Fire-and-forget: the call returns at once and the manager call runs in the scope.
   */
  override fun explored() {
    scope.launch {
      toolStateManager.explored(toolId)
    }
  }

  /**
   * The distribution is passed as its three parts; isUpdate is forwarded unchanged to the manager.
   */
  override fun install(id: DistributionId, isUpdate: Boolean) {
    scope.launch {
      try {
        // Returns without effect when the requested distribution is not in the feed.
        val build = toolStateManager.getAvailableToolBuild(id.toolId, id.versionName, id.buildNumber).lastOrAwait() ?: return@launch

        // The install dialog and the license prompt run before installation. If the user declines
        // either, nothing is installed.
        if (toolInstallationDialog.showDialog(toolStateManager.canInstall(id.toolId, id.versionName, id.buildNumber)) &&
          uiLicenseAgreementManager.acceptLicenseAgreement(build.toolName, build.licenseAgreement)) {
          // The && short-circuits, so the license prompt is shown only after the dialog returns
          // true, and install runs only when both returned true.
          toolStateManager.install(id.toolId, id.versionName, id.buildNumber, isUpdate)
        }
      }
      catch (e: EnvironmentError) {
        // Fatal environment errors are rethrown into the scope; all others become a snackbar message.
        if (isFatal(e)) throw e
        // The message uses the language active when the error is caught, and is shown from a
        // separate coroutine so the failed install coroutine ends without waiting on the snackbar.
        scope.launch {
          snackbarManager.showSnackbar(snackbarManager.inAppNotification(e.localized.localize(i18n.value)))
        }
      }
    }
  }

  /**
   * The channel id is the one carried by the install footer, which is null when no entry matched,
   * so cancelling needs an existing installed entry.
   */
  override fun cancelInstallation(channelId: ChannelId) {
    scope.launch {
      toolStateManager.cancelInstallOrUpdate(channelId)
    }
  }
}
