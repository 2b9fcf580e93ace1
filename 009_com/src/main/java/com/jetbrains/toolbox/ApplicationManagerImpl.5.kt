/*
 * Runs three application-manager actions: purging older installed builds per channel, opening a
 * project in an installed application, and saving per-channel settings. The purge groups local
 * items by channel, reserves each channel's active build through the pending actions, runs the
 * cleanup and refreshes the local feed after every channel and once more at the end. Opening a
 * project checks the path, then resolves an application from the saved choice, a dominating
 * activation item or the first installed candidate, and starts it. Saving settings persists them
 * first and notifies the activation handlers only when that succeeds.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.applicationHandler.ApplicationHandlers
import com.jetbrains.toolbox.common.ActionProgress
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.datamodel.ApplicationManagerModel
import com.jetbrains.toolbox.datamodel.ChannelSettings
import com.jetbrains.toolbox.datamodel.ModelHolder
import com.jetbrains.toolbox.datamodel.OpenItem
import com.jetbrains.toolbox.feed.logic.presentableFullNameAndVersion
import com.jetbrains.toolbox.manager.ApplicationManager
import com.jetbrains.toolbox.protocolhandler.ProtocolHandler
import java.io.File
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n
import org.tinylog.kotlin.Logger

class ApplicationManagerImpl : ApplicationManager, ProtocolHandler {

  internal val locals: LocalApplications

  internal val historyHolder: LocalApplicationsHistoryHolder

  private val modelHolder: ModelHolder<ApplicationManagerModel>

  private val notifications: Notifications

  internal val progressManager: ProgressManager

  internal val pending: ApplicationPendingActions

  private val settings: ChannelSettingsManager

  private val settingsManager: SettingsManagerImpl

  internal val activationHandlers: ApplicationHandlers

  private val i18n: I18n

  override suspend fun purgeOldVersions(scheduled: Boolean) {
    Logger.info("Action: purge old versions")
    val progress = progressManager.createProgress(
      trl("Removing the older versions…"),
      ActionProgress.ProgressType.HIDDEN
    )
    try {
      // Each channel is handled on its own, and returning from the lambda skips only that channel.
      locals.localItems.value.groupBy { it.channel }.forEach { (channel, installedItems) ->
      if (channel.isDetected) return@forEach
      // scheduled purges keep the configured history, manual ones keep only the active build
      val itemsToKeep = if (scheduled) settingsManager.settings.value.channelHistory else 1
      // Example: a scheduled purge with channelHistory 2 and three installed builds goes on
      // because 3 > 2, while a manual purge of a channel with one build leaves it untouched.
      if (installedItems.size <= itemsToKeep) {
        return@forEach
      }
      val activeHistory = historyHolder.getHistory(channel)
      val currentBuild = activeHistory.getActiveItem(installedItems)
      // Collects the install directories of the builds this channel keeps, starting with the
      // active build.
      val installDirs = mutableListOf(currentBuild.installDir)
      // The instant-rollback build is added only when exactly two builds are kept; any other
      // history value lists just the active build here.
      if (itemsToKeep == 2) {
        val pRollback = activeHistory.getInstantRollbackItem(installedItems)
        if (pRollback != null) {
          installDirs.add(pRollback.installDir)
        }
      }
      val subProgress = pending.subscribe(
        currentBuild,
        trl("Removing the older versions…"),
        ActionProgress.ProgressType.HIDDEN
      )
      // A null subscription means the active build already has an action pending, so this channel
      // is skipped rather than waited on.
      if (subProgress == null) {
        Logger.info("Purge old versions: skip $currentBuild another action is pending")
        return@forEach
      }
      launch {
        progress.linkTo(subProgress)
      }
      try {
        // The inner catch logs a cleanup failure so the remaining channels still get purged, and
        // the finally refreshes the feed and closes the channel's progress in every case.
        try {
          runCleanUpAction(installedItems, installDirs, subProgress)
        } catch (th: Throwable) {
          Logger.error(th)
        }
      } finally {
        locals.updateLocalFeed()
        subProgress.close()
      }
    }
    } finally {
      // Runs even if grouping or a channel throws, so the overall hidden progress is always
      // closed.
      locals.updateLocalFeed()
      progress.close()
    }
  }

  override suspend fun openProject(projectPath: String, item: OpenItem, openItems: Set<OpenItem>) {
    // A missing path returns before any lookup, so the project's saved default is left as it is.
    if (!File(projectPath).exists()) {
      Logger.error("Project doesn't exist $projectPath")
      notifications.showErrorMessage(
        i18n.tr(
          "Project \"{{pathToProject}}\" doesn't exist",
          "pathToProject" to projectPath
        )
      )
      return
    }
    val model = modelHolder.model
    // Tries the local entry for the item's type and channel first, then a detected item matched by
    // application type alone.
    var ide = model.value.findLocalEntry(item.applicationType, item.channelId)?.localItem ?: locals.detectedItems.value.findVsFeedItem(item.applicationType)

    if (ide == null) { // the saved default application is not installed, reset it
      // Clears the project's saved default so later opens stop pointing at an application that is
      // not installed.
      settingsManager.settings.update { it.setProjectDefaultOpenItem(projectPath, null) }
      // Takes the first dominating item; if there is none, the first installed open item that has
      // a local entry is used.
      val items = Companion.findDominatingActivationItem(model.value.localEntries, item.applicationType)
      if (items.isEmpty()) {
        ide = openItems.firstNotNullOfOrNull { remote ->
          if (!remote.installed) return@firstNotNullOfOrNull null
          model.value.findLocalEntry(remote.applicationType, remote.channelId)?.localItem
        }
      } else {
        ide = items.first().localItem
      }
    }

    if (ide == null) {
      Logger.error("Failed to find activate item for recent project $projectPath")
      notifications.showErrorMessage(
        i18n.tr("Failed to open project \"{{pathToProject}}\" because {{appName}} is not installed",
                        "pathToProject" to projectPath, "appName" to item.title))
      return
    }
    Logger.info("Action: Open Project $projectPath $ide")
    val appPackageRunner = locals.run(ide)
    // A start failure is logged and shown as a notification, not rethrown to the caller.
    try {
      appPackageRunner.startActivateProject(projectPath)
      Logger.info("Application started: $projectPath")
    } catch (t: Throwable) {
      Logger.warn("Application failed to start: $projectPath Error: ${t.message}")
      notifications.showErrorMessage(
        i18n.tr("Cannot start {{appName}}", "appName" to ide.feedItem.getPresentableFullNameAndVersion())
      )
    }
  }

  override suspend fun saveChannelSettings(
    applicationType: String,
    channelId: String,
    settingsJson: ChannelSettings
  ) {
    val item = modelHolder.model.value.findLocalEntry(applicationType, channelId)
    if (item == null) {
      notifications.showErrorMessage(i18n.tr("Application not found"))
      return
    }
    // A failed save returns early, so the handlers are never told about settings that were not
    // stored.
    try {
      settings.saveChannelSettings(item.localItem, settingsJson)
    } catch (t: Throwable) {
      notifications.showErrorMessage(i18n.tr("Failed to save updated settings"))
      Logger.info("Failed to update feed item settings. ${t.message}")
      return
    }
    Logger.debug("Tool settings updated for ${item.rootItem} to $settingsJson")
    val localItem = item.localItem
    activationHandlers.notifyApplicationAndSuspend { it.onChannelSettingsChanged(localItem) }
  }
  }
