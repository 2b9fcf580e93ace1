/*
 * Defines the transition handlers of a per-channel state machine, where each handler takes the
 * current state and an incoming event and returns the next state. The *Transitions functions
 * register these handlers on a StateMachine.StateBuilder, keyed by event type, so the event class
 * chooses the handler. Idle is the hub: requests, refreshes and configuration or settings changes
 * lead from it to Refreshing, Downloading, BackupVerifying, Uninstalling and other states, and
 * Refreshed events lead back to Idle. Handlers build their result with constructors or data-class
 * copies rather than changing the state they receive.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.toToolInstance
import org.tinylog.kotlin.Logger

/**
 * Registers the install, external-install and failure handlers for the preparing-installation
 * state.
 */
private fun preparingInstallationTransitions(builder: StateMachine.StateBuilder) {
  builder.on<ChannelEvent.Request.Install>(::preparingInstallationOnInstall)
  builder.on<ChannelEvent.Request.InstallExternally>(::preparingInstallationOnInstallExternally)
  builder.on<ChannelEvent.Failed>(::preparingInstallationOnFailed)
}

/**
 * Goes straight to Downloading using the channel, tool, options and build carried by the event, so
 * nothing from the current state is reused.
 */
private fun preparingWithoutFeedOnInstall(withoutFeed: State.PrepareInstallationWithoutFeed, event: ChannelEvent.Request.Install): State =
  ChannelState.Downloading(event.channel, event.tool, event.changeOptions, event.build)

/**
 * Keeps the tool from the current state and pairs it with the error carried by the event.
 */
private fun preparingWithoutFeedOnFailed(withoutFeed: State.PrepareInstallationWithoutFeed, event: ChannelEvent.Failed): State =
  State.PrepareInstallationFailed(withoutFeed.tool, event.error)

private fun preparingWithoutFeedTransitions(builder: StateMachine.StateBuilder) {
  builder.on<ChannelEvent.Request.Install>(::preparingWithoutFeedOnInstall)
  builder.on<ChannelEvent.Failed>(::preparingWithoutFeedOnFailed)
}

/**
 * Returns the same Idle instance when both channel and tool match, so no refresh starts. A
 * difference in either one gives a Refreshing built from the event's values but keeping the old
 * change options.
 */
private fun idleOnToolInstanceChanged(idle: ChannelState.Idle, event: ChannelEvent.ToolInstanceChanged) =
  if (event.toolInstance.channel == idle.channel && event.toolInstance.tool == idle.tool)
    idle
  else
    ChannelState.Refreshing(event.toolInstance.channel, event.toolInstance.tool, idle.changeOptions)

/**
 * Applies the event's update function to the current tool instance and copies back only its
 * channel and tool, so the state stays Idle and no refresh is started.
 */
private fun idleOnToolInstanceChangeRequired(idle: ChannelState.Idle, event: ChannelEvent.ToolInstanceChangeRequired) =
  event.update(idle.toToolInstance()).run { idle.copy(channel = channel, tool = tool) }

/**
 * The result goes through the event's update function and is compared with != against the current
 * channel, so the channel's equality decides whether a refresh starts.
 */
private fun idleOnChannelSettingsChangeRequired(idle: ChannelState.Idle, event: ChannelEvent.ChannelSettingsChangeRequired) =
  event.update(idle.channel).let {
    if (it != idle.channel)
      ChannelState.Refreshing(it, idle.tool, idle.changeOptions)
    else
      idle
  }

private fun idleOnRefresh(idle: ChannelState.Idle, event: ChannelEvent.Refresh) =
  ChannelState.Refreshing(idle.channel, idle.tool, idle.changeOptions)

private fun idleOnConfigurationRequired(idle: ChannelState.Idle, event: ChannelEvent.ConfigurationRequired) =
  ChannelState.ApplyingConfigurator(idle.channel, idle.tool, idle.changeOptions, event.configurator)

private fun idleOnConfigurationOnClosedToolRequired(idle: ChannelState.Idle, event: ChannelEvent.ConfigurationOnClosedToolRequired) =
  if (idle.tool.buildNumber == event.buildNumber)
    ChannelState.ConfigurationPending(idle.channel, idle.tool, idle.changeOptions, ChannelState.SupportRestart.State.Idle, event.terminator,
      event.configurator)
  else {
    Logger.info { "Dropping enterprise reconfiguration as the tools has beed updated on its own and update can be out-dated" }
    idle
  }

/**
 * A Completed event while Idle leaves the state unchanged.
 */
private fun idleOnCompleted(idle: ChannelState.Idle, event: ChannelEvent.Completed): State = idle

/**
 * Passes true as the second argument, unlike the skipped-update path below, which relies on
 * updateTo's default.
 */
private fun idleOnRequestUpdate(idle: ChannelState.Idle, event: ChannelEvent.Request.Update) =
  idle.updateTo(idle.changeOptions.update, true)

private fun idleOnRequestUpdateToSkipped(idle: ChannelState.Idle, event: ChannelEvent.Request.UpdateToSkipped) =
  idle.updateTo(idle.changeOptions.skippedUpdate)

private fun idleOnRequestUpdateTo(idle: ChannelState.Idle, event: ChannelEvent.Request.UpdateTo) =
  idle.updateTo(ToolUpdate.Full(event.toolBuild))

private fun idleOnRequestStageUpdateTo(idle: ChannelState.Idle, event: ChannelEvent.Request.StageUpdateTo) =
  idle.stageUpdateTo(event.toolBuild)

// Marks the current build as skipped and reuses a backup of the target build when one exists.
private fun idleOnRequestDowngrade(idle: ChannelState.Idle, event: ChannelEvent.Request.Downgrade): State {
  // With no downgrade offered, the request is ignored and the state stays Idle.
  val downgrade = idle.changeOptions.downgrade ?: return idle
  // Appends the current build number to a copied skipped list; for example, skipped [A] with
  // current build B becomes [A, B]. Duplicates are not removed.
  val newChannel = idle.channel.run { copy(updateFilter = updateFilter.copy(skipped = (updateFilter.skipped + idle.tool.buildNumber).toMutableList())) }
  // Finds the backup by the downgrade target's build id, and the first matching entry wins.
  val backupDirectory = idle.channel.backupOptions.entries.find { it.buildNumber == downgrade.build.build.id }?.directory
  return if (backupDirectory != null)
    ChannelState.BackupVerifying(newChannel, idle.tool, idle.changeOptions, downgrade.build, backupDirectory)
  else
    ChannelState.Downloading(newChannel, idle.tool, idle.changeOptions, downgrade.build)
}

private fun idleOnRequestUninstall(idle: ChannelState.Idle, event: ChannelEvent.Request.Uninstall) =
  ChannelState.Uninstalling(idle.channel, idle.tool, idle.changeOptions)

private fun idleOnRequestResetSettings(idle: ChannelState.Idle, event: ChannelEvent.Request.ResetSettings) =
  ChannelState.ResettingSettings(idle.channel, idle.tool, idle.changeOptions)

private fun idleOnAbandon(idle: ChannelState.Idle, event: ChannelEvent.Abandon) = ChannelState.Abandoned(idle.channel, idle.tool)

private fun idleTransitions(builder: StateMachine.StateBuilder) {
  builder.on<ChannelEvent.ToolInstanceChanged>(::idleOnToolInstanceChanged)
  builder.on<ChannelEvent.ToolInstanceChangeRequired>(::idleOnToolInstanceChangeRequired)
  builder.on<ChannelEvent.ChannelSettingsChangeRequired>(::idleOnChannelSettingsChangeRequired)
  builder.on<ChannelEvent.Refresh>(::idleOnRefresh)
  builder.on<ChannelEvent.ConfigurationRequired>(::idleOnConfigurationRequired)
  builder.on<ChannelEvent.ConfigurationOnClosedToolRequired>(::idleOnConfigurationOnClosedToolRequired)
  builder.on<ChannelEvent.Completed>(::idleOnCompleted)
  builder.on<ChannelEvent.Request.Update>(::idleOnRequestUpdate)
  builder.on<ChannelEvent.Request.UpdateToSkipped>(::idleOnRequestUpdateToSkipped)
  builder.on<ChannelEvent.Request.UpdateTo>(::idleOnRequestUpdateTo)
  builder.on<ChannelEvent.Request.StageUpdateTo>(::idleOnRequestStageUpdateTo)
  builder.on<ChannelEvent.Request.Downgrade>(::idleOnRequestDowngrade)
  builder.on<ChannelEvent.Request.Uninstall>(::idleOnRequestUninstall)
  builder.on<ChannelEvent.Request.ResetSettings>(::idleOnRequestResetSettings)
  builder.on<ChannelEvent.Abandon>(::idleOnAbandon)
}

/**
 * Rebuilds Idle from the refreshed change options and then applies the offered update, using
 * updateTo's default flag.
 */
private fun checkingForUpdatesOnRefreshed(checking: ChannelState.CheckingForUpdates, event: ChannelEvent.Refreshed) =
  ChannelState.Idle(checking.channel, checking.tool, event.changeOptions).updateTo(event.changeOptions.update)

private fun checkingForUpdatesOnCancel(checking: ChannelState.CheckingForUpdates, event: ChannelEvent.Request.Cancel): State = checking.cancelInstallation()

private fun checkingForUpdatesTransitions(builder: StateMachine.StateBuilder) {
  builder.on<ChannelEvent.Refreshed>(::checkingForUpdatesOnRefreshed)
  builder.on<ChannelEvent.Request.Cancel>(::checkingForUpdatesOnCancel)
}

/**
 * A repeated refresh while one is already running only increments requestNumber; it does not start
 * a new state.
 */
private fun refreshingOnRefresh(refreshing: ChannelState.Refreshing, event: ChannelEvent.Refresh) =
  refreshing.copy(requestNumber = refreshing.requestNumber + 1)

/**
 * Takes the channel and tool from the event's tool instance, not from the Refreshing state.
 */
private fun refreshingOnRefreshed(refreshing: ChannelState.Refreshing, event: ChannelEvent.Refreshed) =
  ChannelState.Idle(event.toolInstance.channel, event.toolInstance.tool, event.changeOptions)
