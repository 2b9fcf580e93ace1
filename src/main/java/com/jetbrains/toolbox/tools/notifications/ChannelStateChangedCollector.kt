/*
 * Turns channel state transitions collected from a flow into user notifications and log warnings.
 * Each TransitionEvent is split into its source state, target state and triggering event. emit
 * first applies early exits for failed preparation and for hidden tools, then picks a message by
 * event type. The notifier supplies the i18n used for every text, the notification sink, and the
 * restart inhibitor checked for self-updates.
 */
package com.jetbrains.toolbox.tools.notifications

import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.localize
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState.ApplyingConfigurator
import com.jetbrains.toolbox.tools.model.ChannelState.ConfigurationPending
import com.jetbrains.toolbox.tools.model.ChannelState.ConfiguringAfterInstall
import com.jetbrains.toolbox.tools.model.ChannelState.ConfiguringAfterUpdate
import com.jetbrains.toolbox.tools.model.ChannelState.InstallationUnsuccessful
import com.jetbrains.toolbox.tools.model.ChannelState.PatchDownloading
import com.jetbrains.toolbox.tools.model.ChannelState.SelfUpdate
import com.jetbrains.toolbox.tools.model.ChannelState.SelfUpdatePending
import com.jetbrains.toolbox.tools.model.ChannelState.Uninstalling
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.hidden
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

/**
 * A collector for channel state change events.
 *
 */
internal class ChannelStateChangedCollector<T>(
  private val notifier: ChannelStateChangedNotifier,
) : FlowCollector<TransitionEvent<State, ChannelEvent>> {
  override suspend fun emit(value: TransitionEvent<State, ChannelEvent>) {
    val (from, to, event) = value

    // This check runs before the hidden-tool filter, so a failed installation is logged even for
    // hidden tools that get no notification.
    if (to is InstallationUnsuccessful) {
      Logger.warn(
        "Failed to install '${to.channel.installationDirectory}'. Reason: '${
          to.reason.localize(notifier.i18n)
        }'"
      )
    }

    // A failed preparation only shows an error notification
    if (to is State.PrepareInstallationFailed) {
      notifier.notifications.showErrorMessage(
        notifier.i18n.tr(
          message = "Failed to install tool: {{error}}",
          "error" to to.reason.localize(notifier.i18n)
        )
      )
      // Returning here means no event-specific message can follow, so a failed preparation gives
      // exactly one error notification.
      return
    }

    // Hidden tools skip notifications unless it's a self-update
    // or a failed installation
    if (from !is SelfUpdate && to !is SelfUpdatePending && to.tool.hidden) {
      // Only a failed installation is still reported
      val shouldNotify = when (event) {
        is ChannelEvent.InstallFailed -> to is InstallationUnsuccessful
        else -> false
      }

      // For example, a hidden tool that reaches InstallationUnsuccessful through InstallFailed
      // gets past this check, while the same tool with an Installed event returns silently.
      if (!shouldNotify) {
        return
      }
    }

    // Tool name and version joined by one space, used as the toolName placeholder in every message
    // below.
    val toolName = "${to.tool.toolName} ${to.tool.versionName}"

    when (event) {
      is ChannelEvent.Installed -> {
        notifier.notifications.showInfoMessage(
          notifier.i18n.tr(
            message = "{{toolName}} installed",
            "toolName" to toolName
          )
        )
      }

      is ChannelEvent.Unpacked -> {
        // The "ready to install" message appears only when the app won't restart by itself: either
        // auto-update is off for the channel, or at least one restart blocker is registered.
        if (to is SelfUpdatePending &&
          (!to.channel.autoUpdate || notifier.appRestartInhibitor.restartBlockedBy.value.isNotEmpty())
        ) {
          notifier.notifications.showInfoMessage(
            notifier.i18n.tr(message = "Toolbox App update is ready to install")
          )
        }
      }

      is ChannelEvent.InstallFailed -> {
        // The target state tells a failed fresh install (InstallationUnsuccessful) apart from a
        // failed update. Both fall back to the generic "Failed to install" text when the reason
        // has no explanation.
        when (to) {
          is InstallationUnsuccessful -> notifier.notifications.showErrorMessage(
            notifier.i18n.tr(
              message = "Failed to install {{toolName}}: {{error}}",
              "toolName" to toolName,
              "error" to (event.reason.explanation ?: "Failed to install".trl()).localize(notifier.i18n)
            )
          )

          else -> notifier.notifications.showErrorMessage(
            notifier.i18n.tr(
              message = "Cannot update {{toolName}}: {{error}}",
              "toolName" to toolName,
              "error" to (event.reason.explanation ?: "Failed to install".trl()).localize(notifier.i18n)
            )
          )
        }
      }

      is ChannelEvent.UninstallFailed -> if (from is Uninstalling) {
        // Shown only when leaving Uninstalling; an UninstallFailed from any other state is silent.
        // The reason is localized with the tool name as well as the i18n.
        notifier.notifications.showErrorMessage(
          notifier.i18n.tr(
            message = "Cannot uninstall {{toolName}}: {{error}}",
            "toolName" to toolName,
            "error" to event.reason.localize(toolName, notifier.i18n)
          )
        )
      }

      is ChannelEvent.Request.Cancel -> if (to is InstallationUnsuccessful) {
        // A cancel request produces a message only when it ends in InstallationUnsuccessful.
        notifier.notifications.showErrorMessage(
          notifier.i18n.tr(
            message = "{{toolName}} installation cancelled",
            "toolName" to toolName
          )
        )
      }

      is ChannelEvent.Failed -> when (from) {
        is PatchDownloading, is ConfiguringAfterInstall, is ConfiguringAfterUpdate, is ApplyingConfigurator, is ConfigurationPending -> {
          // Failures during patch download or the configuration phases end here without any
          // notification.
          return
        }

        else -> notifier.notifications.showErrorMessage(
          notifier.i18n.tr(
            message = "Cannot update {{toolName}}: {{error}}",
            "toolName" to toolName,
            "error" to event.error.localize(notifier.i18n)
          )
        )
      }

      else -> { /* no-op */
      }
    }
  }
}
