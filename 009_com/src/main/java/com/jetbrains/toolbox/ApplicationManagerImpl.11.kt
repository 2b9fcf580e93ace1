/*
 * Updates and uninstalls local applications. An update reports a "started" stage, installs the
 * item, moves its filter to the front of the channel's last-used list and reports the result. The
 * local feed is refreshed on every exit path. A failed update returns null and may show a
 * notification. An uninstall runs a pre-step, has the handlers deactivate the application, runs
 * the uninstall action, prunes the ordering settings, records statistics and then tells the
 * handlers and the active-handler tracker that the application is gone.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandlers
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.datamodel.ApplicationIdAndChannel
import com.jetbrains.toolbox.feed.logic.presentableFullNameAndVersion
import com.jetbrains.toolbox.fus.Fus
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.io.IOException
import java.net.UnknownHostException
import kotlinx.coroutines.flow.update
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

internal class ApplicationManagerImpl(
  private val locals: LocalApplications,
  private val notifications: Notifications,
  private val settings: ChannelSettingsManager,
  private val settingsManager: SettingsManagerImpl,
  private val activationHandlers: ApplicationHandlers,
  private val localApplicationsActiveHandler: LocalApplicationsActiveHandler,
  private val statisticsManager: StatisticsManagerImpl,
  private val i18n: I18n
) : ApplicationManager, ProtocolHandler {

  /**
   * Returns the installed item, or null when the install failed or was cancelled; isUpdateAll only
   * reaches the stage reports.
   */
  private suspend fun doUpdateLocalApplication(
    installItem: InstallItem,
    progress: ActionProgress,
    oldBuild: String?,
    isUpdateAll: Boolean = false
  ): LocalFeedItem? = try {
    logUpdateLocalTool(
      stage = "started",
      id = progress.id,
      tool = installItem.remoteItem.applicationType,
      oldBuild = oldBuild,
      newBuild = installItem.remoteItem.build,
      isUpdateAll = isUpdateAll
    )
    val localFeedItem = doInstallItem(installItem, progress)

    // The inner try keeps a failed settings write from turning a completed install into a null
    // result, though the "succeeded" report is then skipped.
    try {
      val filter = LocalApplicationsFilter.fromFeedItem(localFeedItem.feedItem)
      settings.updateSettings(localFeedItem.channel) {
        // Existing entries matching the filter are dropped before the new one is prepended with
        // the current time, so each filter appears once. For example, [A, B, C] with B installed
        // becomes [B(now), A, C].
        val others = it.lastUsedLocalApplications.filterNot(filter)
        it.lastUsedLocalApplications =
          listOf(LocalApplicationsFilterWithTime(filter, System.currentTimeMillis())) + others
      }

      logUpdateLocalTool(
        stage = "finished",
        id = progress.id,
        tool = installItem.remoteItem.applicationType,
        oldBuild = oldBuild,
        newBuild = installItem.remoteItem.build,
        isUpdateAll = isUpdateAll,
        result = "succeeded"
      )
    } catch (t: Throwable) {
      Logger.error(t, "Failed to write channel settings")
    }
    localFeedItem
  } catch (t: Throwable) {
    Logger.error(t, "Failed to update local application")

    // Cancellation is read from the progress state, and a cancelled update returns null without
    // any notification.
    if (progress.state.value.isCanceled) {
      logUpdateLocalTool(
        stage = "finished",
        id = progress.id,
        tool = installItem.remoteItem.applicationType,
        oldBuild = oldBuild,
        newBuild = installItem.remoteItem.build,
        isUpdateAll = isUpdateAll,
        result = "cancelled"
      )
      return null
    }

    logUpdateLocalTool(
      stage = "finished",
      id = progress.id,
      tool = installItem.remoteItem.applicationType,
      oldBuild = oldBuild,
      newBuild = installItem.remoteItem.build,
      isUpdateAll = isUpdateAll,
      result = "failed"
    )

    // No notification is shown when the proxy rejected the credentials
    val errorText = if (t.cause is IOException && t.cause?.message == "Failed to authenticate with proxy")
      // Only the cause is inspected, so an UnknownHostException thrown directly rather than
      // wrapped gets the generic message.
      null
    else if (t.cause is UnknownHostException)
      settingsManager.settings.value.proxy.getThisProxyConnectionError()
    else
      trl("Failed to update {{appName}}", "appName" to installItem.remoteItem.presentableFullNameAndVersion)

    // A null errorText, as in the proxy-authentication case, shows nothing.
    errorText?.let {
      notifications.showErrorMessage(it.localize(i18n))
    }

    null
  } finally {
    // Runs on success, on failure and after the cancelled early return alike.
    locals.updateLocalFeed()
  }

  /**
   * When updateFromSupersededBuild is true, no uninstall statistics are recorded on either
   * outcome.
   */
  private suspend fun doUninstallApplication(
    local: LocalFeedItem,
    progress: ActionProgress,
    updateFromSupersededBuild: Boolean
  ) {
    applyBeforeUninstallStep(local, progress)
    // Handlers are suspended on to deactivate the application before its uninstall action runs.
    activationHandlers.notifyApplicationAndSuspend { it.deactivate(local.feedItem) }
    try {
      runUninstallAction(local, progress)
    } catch (t: Throwable) {
      Logger.warn(t, "Failed to uninstall ${local.feedItem.presentableFullNameAndVersion} ${t.message}")
      if (!updateFromSupersededBuild) {
        statisticsManager.logger.logVararg(Fus.Counters.ToolAction.uninstall) {
          toolIdeOrNull with local.applicationType
          toolActionID with local.feedItem.installItem!!.linkId
          toolBuild with local.feedItem.build
          toolChannelValue with local.channelId
          saved with local.isActionSaved
          toolActionResult with "failed"
        }
      }

      notifications.showErrorMessage(
        i18n.tr(
          "Failed to uninstall {{appName}}",
          "appName" to local.feedItem.presentableFullNameAndVersion
        )
      )

      // Rethrowing skips the ordering cleanup and the removal notifications below, so a failed
      // uninstall leaves settings untouched.
      throw IllegalStateException(t.message ?: "Failed to uninstall ${local.feedItem.presentableFullNameAndVersion}")
    }

    // Drop the removed application from the ordering list it was kept in
    settingsManager.settings.update { settings ->
      val localFeedItem = ApplicationIdAndChannel(
        applicationId = local.applicationType,
        channelId = local.channelId
      )
      settings.copy(ordering = settings.ordering.let { prev ->
        if (local.isDetected()) {
          prev.copy(manual = prev.manual.filter { localFeedItem != it })
        } else {
          prev.copy(local = prev.local.filter { localFeedItem != it })
        }
      })
    }

    if (!updateFromSupersededBuild) {
      statisticsManager.logger.logVararg(Fus.Counters.ToolAction.uninstall) {
        toolIdeOrNull with local.applicationType
        toolActionID with local.feedItem.installItem!!.linkId
        toolBuild with local.feedItem.build
        toolChannelValue with local.channelId
        saved with local.isActionSaved
        toolActionResult with "succeeded"
      }
    }
    // Handlers learn of the removal only after settings and statistics are updated, and the
    // active-handler tracker is told last.
    activationHandlers.notifyApplicationAndSuspend { it.uninstall(local.feedItem) }
    localApplicationsActiveHandler.onAppRemoved(local)
  }
}
