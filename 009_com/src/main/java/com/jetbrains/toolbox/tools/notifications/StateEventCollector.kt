/*
 * Turns channel state transitions into localized info or error notifications for the user. Each
 * TransitionEvent is split into previous state, new state and event. The event type, narrowed by
 * guards on those states, picks one translated message whose placeholder gets the tool's name and
 * version. The notifier supplies both the Notifications sink and the I18n translator used for
 * every message. Transitions that match no branch show nothing.
 */
package com.jetbrains.toolbox.tools.notifications

import com.jetbrains.toolbox.Notifications
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.tools.localize
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.flow.FlowCollector
import name.kropp.kotlinx.gettext.I18n

private class StateEventCollector(private val notifier: ChannelStateChangedNotifier) :
    FlowCollector<TransitionEvent<ChannelState, ChannelEvent>> {
    override suspend fun emit(value: TransitionEvent<ChannelState, ChannelEvent>) {
        // The three components are taken by position, so their order in TransitionEvent decides
        // which state is previous and which is new.
        val (previousState, newState, event) = value
        // The label comes from the new state's tool; for example, toolName "Editor" with
        // versionName "2.1" gives "Editor 2.1".
        val toolName = "${newState.tool.toolName} ${newState.tool.versionName}"
        // When a guard is false, the event falls to later branches. A migration install, or a
        // Cancel that does not end in InstallationUnsuccessful, matches no other type and reaches
        // the silent else.
        when (event) {
            is ChannelEvent.Installed if !event.isMigration -> {
                notifier.notifications.showInfoMessage(notifier.i18n.tr("{{toolName}} installed", "toolName" to toolName))
            }

            is ChannelEvent.Request.Cancel if newState is ChannelState.InstallationUnsuccessful -> {
                notifier.notifications.showErrorMessage(
                    notifier.i18n.tr(
                        "{{toolName}} installation cancelled",
                        "toolName" to toolName,
                    )
                )
            }

            is ChannelEvent.Failed -> {
                // The checks run in order, so InstallationUnsuccessful as the new state wins even
                // if the previous state was Uninstalling. Any other failure is reported as an
                // update failure.
                when {
                    newState is ChannelState.InstallationUnsuccessful -> notifier.notifications.showErrorMessage(
                        notifier.i18n.tr(
                            "Failed to install {{toolName}}: {{error}}",
                            "toolName" to toolName,
                            "error" to event.error.localize(notifier.i18n)
                        )
                    )

                    previousState is ChannelState.Uninstalling -> notifier.notifications.showErrorMessage(
                        notifier.i18n.tr(
                            "Cannot uninstall {{toolName}}: {{error}}",
                            "toolName" to toolName,
                            "error" to event.error.localize(notifier.i18n)
                        )
                    )

                    else -> {
                        notifier.notifications.showErrorMessage(
                            notifier.i18n.tr(
                                "Cannot update {{toolName}}: {{error}}",
                                "toolName" to toolName,
                                "error" to event.error.localize(notifier.i18n)
                            )
                        )
                    }
                }
            }

            is ChannelEvent.UninstallFailed if previousState is ChannelState.Uninstalling -> {
                // The reason is localized with the tool name, unlike Failed's error. An
                // UninstallFailed event outside Uninstalling shows nothing.
                notifier.notifications.showErrorMessage(
                    notifier.i18n.tr(
                        "Cannot uninstall {{toolName}}: {{error}}",
                        "toolName" to toolName,
                        "error" to event.reason.localize(toolName, notifier.i18n)
                    )
                )
            }

            else -> Unit
        }
    }
}
