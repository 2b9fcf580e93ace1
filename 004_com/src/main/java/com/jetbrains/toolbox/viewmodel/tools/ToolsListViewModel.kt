/*
 * Declares what a tools list screen relies on: state flows for installed tools, available tools
 * and subscriptions, plus actions to install, update, launch, shut down, uninstall and reorder
 * tools. The two default methods turn launch failures into translated in-app snackbars. They read
 * the current translations from i18n.value and show the snackbar in a coroutine launched on
 * coroutineScope, so the caller returns without waiting for the display.
 */
package com.jetbrains.toolbox.viewmodel.tools

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.model.ChannelId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import okio.Path
import org.tinylog.kotlin.Logger

interface ToolsListViewModel {

  val isRemote: Boolean

  val i18n: StateFlow<I18n>

  val coroutineScope: CoroutineScope

  val snackbarManager: SnackbarManager

  val installed: StateFlow<DisplayedInstalledTools>

  val available: StateFlow<DisplayedAvailable>

  val licenseUIEnabled: StateFlow<Boolean>

  val currentlyOpening: StateFlow<Set<ChannelId>>

  val availableSubscriptions: StateFlow<DisplayedAvailableSubscriptions>

  fun install(
    toolId: String,
    channelId: String,
    versionId: String,
    path: String,
    isUpdate: Boolean
  )

  fun installLocalCounterpart(toolId: String)

  fun updateApplication(toolId: String)

  fun updateAll()

  /**
   * Asynchronously updates the application list cache, but does not wait for it to be updated.
   */
  fun scheduleApplicationsListRefresh()

  /**
   * Start the setup wizard and wait until it finished running.
   */
  fun launchSetupWizard(toolId: String, channelId: String): Job

  fun launchTool(
    toolId: String,
    channelId: String,
    isSilent: Boolean = false,
    runAsUser: RunAsMode? = null,
    isDefault: Boolean? = null
  ): Deferred<Unit>

  fun launchTool(path: Path, args: List<String>, runAsMode: RunAsMode): Deferred<Unit>

  fun shutdownTool(toolId: String, force: Boolean = false)

  suspend fun canUninstall(toolId: String): UninstallResult?

  fun uninstall(toolId: String)

  fun cancel(toolId: String)

  fun skipUpdate(toolId: String, version: String)

  fun updateToSkipped(toolId: String)

  fun downgrade(toolId: String)

  fun revealed(toolId: String)

  fun reorderTools(from: Int, to: Int)

  fun showLogs(toolId: String)

  fun restart(toolId: String)

  /**
   * The message text is built inside the launched coroutine, so it uses whatever i18n value is
   * current when that coroutine runs, not when this method was called. Passing a null toolVersion
   * selects the template without the version placeholder.
   */
  fun showDisabledToolLaunchError(toolName: String, toolVersion: String? = null) {
    coroutineScope.launch {
      snackbarManager.showSnackbar(
        snackbarManager.inAppNotification(
          if (toolVersion != null) {
            i18n.value.tr(
              "{{appName}} {{version}} is outdated and cannot be launched. Update the tool to the latest version.",
              "appName" to toolName,
              "version" to toolVersion,
            )
          } else {
            i18n.value.tr(
              "{{appName}} is outdated and cannot be launched. Update the tool to the latest version.",
              "appName" to toolName
            )
          }
        )
      )
    }
  }

  /**
   * Unlike showDisabledToolLaunchError, this logs the throwable and builds the text right away on
   * the calling thread. Only the snackbar display is deferred to the coroutine.
   */
  fun showGenericLaunchError(toolName: String, toolVersion: String, error: Throwable) {
    Logger.warn(error, "Failed to launch $toolName $toolVersion")

    // A throwable with a null message falls back to the shorter template. For example, a bare
    // exception for tool X 1.0 yields "Failed to launch X 1.0", with no trailing colon.
    val text = error.message?.let {
      i18n.value.tr(
        "Failed to launch {{appName}} {{version}}: {{error}}",
        "appName" to toolName,
        "version" to toolVersion,
        "error" to it
      )
    } ?: i18n.value.tr(
      "Failed to launch {{appName}} {{version}}",
      "appName" to toolName,
      "version" to toolVersion
    )

    coroutineScope.launch {
      snackbarManager.showSnackbar(snackbarManager.inAppNotification(text))
    }
  }
}
