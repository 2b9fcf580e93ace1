/*
 * Turns channel state transitions into log warnings and user notifications, using the notifier's
 * i18n, notifications and restart-inhibitor members. Each transition is split into its new state
 * and event. Failed-installation states are logged. A preparation failure shows an error and
 * stops. Transitions of hidden tools are then filtered before the event type picks a message.
 * Nothing is kept between calls, so each transition is handled on its own.
 */
package com.jetbrains.toolbox.tools.notifications

import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.localize
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent.Failed
import com.jetbrains.toolbox.tools.model.ChannelEvent.InstallFailed
import com.jetbrains.toolbox.tools.model.ChannelEvent.Installed
import com.jetbrains.toolbox.tools.model.ChannelEvent.Request
import com.jetbrains.toolbox.tools.model.ChannelEvent.UninstallFailed
import com.jetbrains.toolbox.tools.model.ChannelEvent.Unpacked
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChannelState.ApplyingConfigurator
import com.jetbrains.toolbox.tools.model.ChannelState.ConfigurationPending
import com.jetbrains.toolbox.tools.model.ChannelState.ConfiguringAfterInstall
import com.jetbrains.toolbox.tools.model.ChannelState.ConfiguringAfterUpdate
import com.jetbrains.toolbox.tools.model.ChannelState.InstallationUnsuccessful
import com.jetbrains.toolbox.tools.model.ChannelState.PatchDownloading
import com.jetbrains.toolbox.tools.model.ChannelState.SelfUpdate
import com.jetbrains.toolbox.tools.model.ChannelState.SelfUpdatePending
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.State.PrepareInstallationFailed
import com.jetbrains.toolbox.tools.model.hidden
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

private class ChannelStateChangedCollector<T>(
	private val notifier: ChannelStateChangedNotifier,
) :
	FlowCollector<TransitionEvent<State, ChannelEvent>> {
	/**
	 * The order of checks matters: the warning is logged even for hidden tools, and
	 * PrepareInstallationFailed returns before the hidden-tool filter, so that error shows for
	 * every tool.
	 */
	override suspend fun emit(transition: TransitionEvent<State, ChannelEvent>) {
		val (_, newState, event) = transition
		if (newState is InstallationUnsuccessful) {
			Logger.warn("Failed to install '${newState.channel.installationDirectory}'. Reason: '${newState.reason.localize(notifier.i18n)}'")
		}
		if (newState is PrepareInstallationFailed) {
			notifier.notifications.showErrorMessage(notifier.i18n.tr("Failed to install tool: {{error}}", "error" to newState.reason.localize(notifier.i18n)))
			return
		}

		// Hidden tools only report failed installations and self-updates
		if (newState.tool.hidden &&
			!(event is InstallFailed && newState is InstallationUnsuccessful) &&
			transition.oldState !is SelfUpdate &&
			newState !is SelfUpdatePending
		) return

		// A tool named Editor with version name 2.0 gives "Editor 2.0".
		val toolName = "${newState.tool.toolName} ${newState.tool.versionName}"
		when (event) {
			is Installed -> notifier.notifications.showInfoMessage(notifier.i18n.tr("{{toolName}} installed", "toolName" to toolName))
			is Request.Cancel -> {
				// A cancel produces a message only when it ends in an unsuccessful installation
				// state.
				if (newState is InstallationUnsuccessful) {
					notifier.notifications.showErrorMessage(notifier.i18n.tr("{{toolName}} installation cancelled", "toolName" to toolName))
				}
			}
			is InstallFailed -> {
				// The same InstallFailed event reads as an install failure when the new state is
				// InstallationUnsuccessful, and as an update failure otherwise.
				if (newState is InstallationUnsuccessful) {
					notifier.notifications.showErrorMessage(
						notifier.i18n.tr(
							"Failed to install {{toolName}}: {{error}}",
							"toolName" to toolName,
							"error" to event.reason.explanation.localize(notifier.i18n)
						)
					)
				} else {
					notifier.notifications.showErrorMessage(
						notifier.i18n.tr(
							"Cannot update {{toolName}}: {{error}}",
							"toolName" to toolName,
							"error" to event.reason.explanation.localize(notifier.i18n)
						)
					)
				}
			}
			is Failed -> {
				// Failures that leave configuration or patch-download states are silent, and any
				// other prior state reports an update error.
				when (transition.oldState) {
					is ConfiguringAfterUpdate,
					is ConfiguringAfterInstall,
					is ApplyingConfigurator,
					is ConfigurationPending,
					is PatchDownloading -> {}

					else -> notifier.notifications.showErrorMessage(notifier.i18n.tr("Cannot update {{toolName}}: {{error}}", "toolName" to toolName, "error" to event.error.localize(notifier.i18n)))
				}
			}

			is UninstallFailed -> {
				// If both states are PendingInstantUpdate and the old reason was
				// UninstallResult.Success, the tool only needs closing, so an info message
				// replaces the error and the method returns.
				if (newState is ChannelState.PendingInstantUpdate &&
					(transition.oldState as? ChannelState.PendingInstantUpdate)?.reason == UninstallResult.Success
				) {
					notifier.notifications.showInfoMessage(notifier.i18n.tr("{{toolName}} is ready to update. Close it to continue.", "toolName" to toolName))
					return
				}

				// Uninstall errors show only when leaving the Uninstalling state.
				if (transition.oldState is ChannelState.Uninstalling) {
					notifier.notifications.showErrorMessage(
						notifier.i18n.tr(
							"Cannot uninstall {{toolName}}: {{error}}",
							"toolName" to toolName,
							"error" to event.reason.localize(toolName, notifier.i18n)
						)
					)
				}
			}

			is Unpacked -> {
				// The install prompt shows for a pending self-update only when auto-update is off
				// or something currently blocks restart.
				if (newState is SelfUpdatePending &&
					(!newState.channel.autoUpdate || notifier.appRestartInhibitor.restartBlockedBy.value.isNotEmpty())
				) {
					notifier.notifications.showInfoMessage(notifier.i18n.tr("Toolbox App update is ready to install"))
				}
			}

			else -> {}
		}
	}
}
