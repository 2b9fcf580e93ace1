/*
 * Finds offered updates that cannot be installed because the tool's directory is not writable, and
 * starts a notifier on the tool model. The worker builds one NotWritableUpdateNotifier tied to the
 * worker scope and hands it toolManager.model in a new coroutine. notWritableUpdates turns a model
 * snapshot plus the previous result into a fresh map, and notWritableUpdate decides each idle
 * channel.
 */
package com.jetbrains.toolbox.ui.toolupdates

import com.jetbrains.toolbox.UIGlobalState
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.integration.UrlHandler
import com.jetbrains.toolbox.manager.DialogManager
import com.jetbrains.toolbox.manager.SnackbarManager
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.platform.koin.WorkerScope
import com.jetbrains.toolbox.platform.notifications.NotificationCategory
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.LicenseAgreementManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.downloadSize
import com.jetbrains.toolbox.tools.model.hidden
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

private val UpdatesNotifications = NotificationCategory(
  id = "updates",
  name = trl("Updates"),
)

fun WorkerScope.notWritableUpdateNotificationWorker(
  toolManager: ToolManager,
  toolStateManager: ToolStateManager,
  settingsManager: SettingsManager,
  dialogManager: DialogManager,
  uiGlobalState: UIGlobalState,
  snackbarManager: SnackbarManager,
  licenseAgreementManager: LicenseAgreementManager,
  urlHandler: UrlHandler,
  i18nState: StateFlow<I18n>,
) {
  val notifier = NotWritableUpdateNotifier(
    toolStateManager = toolStateManager,
    settingsManager = settingsManager,
    dialogManager = dialogManager,
    uiGlobalState = uiGlobalState,
    snackbarManager = snackbarManager,
    licenseAgreementManager = licenseAgreementManager,
    urlHandler = urlHandler,
    i18nState = i18nState,
    scope = this,
  )
  // watch runs in a child coroutine, so this function returns without waiting for it.
  launch {
    notifier.watch(toolManager.model)
  }
}

/**
 * Only channels present in model appear in the result, so a channel that has left model is dropped
 * even if previous had an entry; an empty model gives an empty map.
 */
fun notWritableUpdates(
  model: Map<ChannelId, ChannelState>,
  previous: Map<ChannelId, NotWritableUpdate>,
): Map<ChannelId, NotWritableUpdate> = buildMap {
  for ((id, state) in model) {
    val update = when (state) {
      is ChannelState.Idle -> state.notWritableUpdate(id)
      is ChannelState.Terminal -> null
      // Channels in a transitional state keep whatever was reported before
      else -> previous[id]
    }
    if (update != null) put(id, update)
  }
}

/**
 * Returns an entry only when an update is offered, the status says the directory is not writable,
 * the channel is neither the toolbox channel nor a hidden tool, and the channel supports update
 * and uninstall; any other case gives null.
 */
private fun ChannelState.Idle.notWritableUpdate(id: ChannelId): NotWritableUpdate? {
  val updateInfo = changeOptions.update ?: return null
  if (changeOptions.status != ChangeOptions.Status.DirectoryIsNotWritable) return null
  if (id == WellKnownChannelId.toolbox || tool.hidden) return null
  if (!channel.supportsUpdateAndUninstall) return null
  // The download size is computed as for a full update of the offered build.
  return NotWritableUpdate(
    channelId = id,
    toolId = updateInfo.build.tool.toolId,
    toolName = updateInfo.build.tool.name,
    versionName = updateInfo.build.version.name,
    buildNumber = updateInfo.build.build.id,
    installationDirectory = channel.installationDirectory,
    fullDownloadSize = ToolUpdate.Full(updateInfo.build).downloadSize,
  )
}
