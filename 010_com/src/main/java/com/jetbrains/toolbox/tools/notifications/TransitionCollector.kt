/*
 * Turns each channel state transition into at most one info or error notification, using the
 * notifier's message sink and translator. emit destructures the old state, new state and event,
 * drops most events for hidden tools, builds the display name, then picks a message by event type
 * and states.
 */
package com.jetbrains.toolbox.tools.notifications

import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.tools.localize
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.hidden
import kotlinx.coroutines.flow.FlowCollector

internal class TransitionCollector(private val notifier: ChannelStateChangedNotifier) : FlowCollector<TransitionEvent<ChannelState, ChannelEvent>> {
  override suspend fun emit(value: TransitionEvent<ChannelState, ChannelEvent>) {
    val (oldState, newState, event) = value

    // hidden tools only report failed installations
    if (oldState !is ChannelState.SelfUpdate && newState.tool.hidden) {
      // For hidden tools outside a self-update, only a Failed event ending in
      // InstallationUnsuccessful falls through; any other event returns silently.
      when (event) {
        is ChannelEvent.Failed -> if (newState !is ChannelState.InstallationUnsuccessful) return
        else -> return
      }
    }

    // A toolName of "X" with versionName "1.2" gives "X 1.2".
    val appName = "${newState.tool.toolName} ${newState.tool.versionName}"
    when (event) {
      is ChannelEvent.Installed -> notifier.notifications.showInfoMessage(notifier.i18n.tr("{{toolName}} installed", "toolName" to appName))
      is ChannelEvent.Request.Cancel ->
        if (newState is ChannelState.InstallationUnsuccessful) {
          // A Cancel that ends in any other state shows nothing.
          notifier.notifications.showErrorMessage(notifier.i18n.tr("{{toolName}} installation cancelled", "toolName" to appName))
        }
      is ChannelEvent.Failed -> when {
        // Branches match in order, so a failure ending in InstallationUnsuccessful reads as an
        // install failure even when leaving Uninstalling; unmatched old states fall to the update
        // message.
        newState is ChannelState.InstallationUnsuccessful -> notifier.notifications.showErrorMessage(
          notifier.i18n.tr("Failed to install {{toolName}}: {{error}}", "toolName" to appName, "error" to event.error.localize(notifier.i18n)))
        oldState is ChannelState.Uninstalling -> notifier.notifications.showErrorMessage(
          notifier.i18n.tr("Cannot uninstall {{toolName}}: {{error}}", "toolName" to appName, "error" to event.error.localize(notifier.i18n)))
        // no notification for failures in these states
        oldState is ChannelState.ConfiguringAfterUpdate,
        oldState is ChannelState.ConfiguringAfterInstall,
        oldState is ChannelState.ApplyingConfigurator,
        oldState is ChannelState.PatchDownloading -> Unit
        else -> notifier.notifications.showErrorMessage(
          notifier.i18n.tr("Cannot update {{toolName}}: {{error}}", "toolName" to appName, "error" to event.error.localize(notifier.i18n)))
      }
      is ChannelEvent.UninstallFailed -> if (oldState is ChannelState.Uninstalling) {
        // The reason is localized with the app name; outside Uninstalling nothing is shown.
        notifier.notifications.showErrorMessage(
          notifier.i18n.tr("Cannot uninstall {{toolName}}: {{error}}", "toolName" to appName, "error" to event.reason.localize(appName, notifier.i18n)))
      }
    }
  }
}
