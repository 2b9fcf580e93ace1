/*
 * Defines how a channel state machine moves between states. Each handler takes the current
 * ChannelState and an incoming ChannelEvent and returns the next State, and each configure
 * function registers its handlers on a StateMachine.StateBuilder, keyed by event class. Handlers
 * build the next state by carrying fields over from the current one, taking channel and tool from
 * the event when it has a tool instance. Both configuring states fall back to Refreshing on
 * failure, cancel or install. UpdatePending moves to Installing, RefreshingPendingToolUpdate,
 * CancellingPendingUpdate, StagedUpdate or a modified copy of itself.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.toToolInstance
import org.tinylog.kotlin.Logger

/**
 * Registers the SelfUpdatePending reactions to user-action waits, update requests, tool instance
 * changes and refreshes.
 */
private fun StateMachine.StateBuilder.configureSelfUpdatePending() {
  on(ChannelEvent.WaitForUserAction::class, ::selfUpdatePendingWaitForUserAction)
  on(ChannelEvent.Request.Update::class, ::selfUpdatePendingRequestUpdate)
  on(ChannelEvent.ToolInstanceChanged::class, ::selfUpdatePendingToolInstanceChanged)
  on(ChannelEvent.Refresh::class, ::selfUpdatePendingRefresh)
}

/**
 * Stays in RefreshingPendingSelfUpdate and replaces only channel and tool. Build, directory,
 * changeOptions and proceedOnceInBackground carry over, so the pending self-update survives the
 * instance change.
 */
private fun refreshingPendingToolInstanceChanged(current: ChannelState.RefreshingPendingSelfUpdate, event: ChannelEvent.ToolInstanceChanged) =
  ChannelState.RefreshingPendingSelfUpdate(
    channel = event.toolInstance.channel,
    tool = event.toolInstance.tool,
    changeOptions = current.changeOptions,
    build = current.build,
    directory = current.directory,
    proceedOnceInBackground = current.proceedOnceInBackground
  )

/**
 * Completion returns to SelfUpdatePending and keeps the pending build data. Channel and tool are
 * read directly from the event rather than from a tool instance.
 */
private fun refreshingPendingCompleted(current: ChannelState.RefreshingPendingSelfUpdate, event: ChannelEvent.Completed) =
  ChannelState.SelfUpdatePending(
    channel = event.channel,
    tool = event.tool,
    changeOptions = current.changeOptions,
    build = current.build,
    directory = current.directory,
    proceedOnceInBackground = current.proceedOnceInBackground
  )

/**
 * A finished refresh drops the pending build. CancellingPendingUpdate keeps only the directory
 * from the current state, and its changeOptions come from the event rather than the current state.
 */
private fun refreshingPendingRefreshed(current: ChannelState.RefreshingPendingSelfUpdate, event: ChannelEvent.Refreshed) =
  ChannelState.CancellingPendingUpdate(
    channel = event.toolInstance.channel,
    tool = event.toolInstance.tool,
    changeOptions = event.changeOptions,
    directory = current.directory
  )

private fun refreshingPendingRequestUpdate(current: ChannelState.RefreshingPendingSelfUpdate, event: ChannelEvent.Request.Update): State {
  Logger.info("User initiated installation of Toolbox App ${current.build.version.name}, starting applying the update...")
  // The cast requires the current tool to be an EphemeralTool; any other type throws
  // ClassCastException and no transition happens.
  return ChannelState.SelfUpdate(
    channel = current.channel,
    tool = current.tool as EphemeralTool,
    changeOptions = current.changeOptions,
    build = current.build,
    directory = current.directory
  )
}

/**
 * Registers the four events RefreshingPendingSelfUpdate reacts to.
 */
private fun StateMachine.StateBuilder.configureRefreshingPendingSelfUpdate() {
  on(ChannelEvent.ToolInstanceChanged::class, ::refreshingPendingToolInstanceChanged)
  on(ChannelEvent.Completed::class, ::refreshingPendingCompleted)
  on(ChannelEvent.Refreshed::class, ::refreshingPendingRefreshed)
  on(ChannelEvent.Request.Update::class, ::refreshingPendingRequestUpdate)
}

/**
 * copy keeps changeOptions, so the machine stays in ConfiguringAfterInstall while the event
 * supplies the updated instance and the remaining configurators.
 */
private fun continueConfiguringAfterInstall(current: ChannelState.ConfiguringAfterInstall, event: ChannelEvent.ContinueConfiguring) =
  current.copy(
    channel = event.updatedToolInstance.channel,
    tool = event.updatedToolInstance.tool,
    pendingConfigurators = event.pendingConfigurators
  )

/**
 * The event is not read. Configuring is abandoned with the current channel and tool, and the
 * pending configurators are discarded.
 */
private fun failedAfterInstall(current: ChannelState.ConfiguringAfterInstall, event: ChannelEvent.Failed): State =
  ChannelState.Refreshing(
    channel = current.channel,
    tool = current.tool,
    changeOptions = current.changeOptions
  )

/**
 * Cancel ends configuring the same way as a failure: it goes to Refreshing with the current
 * channel and tool.
 */
private fun cancelAfterInstall(current: ChannelState.ConfiguringAfterInstall, event: ChannelEvent.Request.Cancel) =
  ChannelState.Refreshing(
    channel = current.channel,
    tool = current.tool,
    changeOptions = current.changeOptions
  )

/**
 * Unlike failure or cancel, a successful install takes channel and tool from the event's tool
 * instance before refreshing.
 */
private fun installedAfterInstall(current: ChannelState.ConfiguringAfterInstall, event: ChannelEvent.Installed) =
  ChannelState.Refreshing(
    channel = event.toolInstance.channel,
    tool = event.toolInstance.tool,
    changeOptions = current.changeOptions,
  )

/**
 * Keeps the pending configurator list, so configuring continues against the changed instance.
 */
private fun toolInstanceChangedAfterInstall(current: ChannelState.ConfiguringAfterInstall, event: ChannelEvent.ToolInstanceChanged) =
  ChannelState.ConfiguringAfterInstall(
    channel = event.toolInstance.channel,
    tool = event.toolInstance.tool,
    changeOptions = current.changeOptions,
    pendingConfigurators = current.pendingConfigurators
  )

/**
 * Registers the five events ConfiguringAfterInstall reacts to.
 */
private fun StateMachine.StateBuilder.configureConfiguringAfterInstall() {
  on(ChannelEvent.ContinueConfiguring::class, ::continueConfiguringAfterInstall)
  on(ChannelEvent.Failed::class, ::failedAfterInstall)
  on(ChannelEvent.Request.Cancel::class, ::cancelAfterInstall)
  on(ChannelEvent.Installed::class, ::installedAfterInstall)
  on(ChannelEvent.ToolInstanceChanged::class, ::toolInstanceChangedAfterInstall)
}

/**
 * copy also keeps oldToolInstance, which the install variant does not have.
 */
private fun continueConfiguringAfterUpdate(current: ChannelState.ConfiguringAfterUpdate, event: ChannelEvent.ContinueConfiguring) =
  current.copy(
    channel = event.updatedToolInstance.channel,
    tool = event.updatedToolInstance.tool,
    pendingConfigurators = event.pendingConfigurators
  )

/**
 * The event is not read. The state falls back to Refreshing, and oldToolInstance and the pending
 * configurators are dropped.
 */
private fun failedAfterUpdate(current: ChannelState.ConfiguringAfterUpdate, event: ChannelEvent.Failed): State =
  ChannelState.Refreshing(
    channel = current.channel,
    tool = current.tool,
    changeOptions = current.changeOptions
  )

/**
 * Cancel is handled the same way as a failure.
 */
private fun cancelAfterUpdate(current: ChannelState.ConfiguringAfterUpdate, event: ChannelEvent.Request.Cancel) =
  ChannelState.Refreshing(
    channel = current.channel,
    tool = current.tool,
    changeOptions = current.changeOptions
  )

/**
 * Takes the installed channel and tool from the event, then refreshes.
 */
private fun installedAfterUpdate(current: ChannelState.ConfiguringAfterUpdate, event: ChannelEvent.Installed) =
  ChannelState.Refreshing(
    channel = event.toolInstance.channel,
    tool = event.toolInstance.tool,
    changeOptions = current.changeOptions,
  )

/**
 * oldToolInstance is carried over from the current state; only channel and tool follow the event.
 */
private fun toolInstanceChangedAfterUpdate(current: ChannelState.ConfiguringAfterUpdate, event: ChannelEvent.ToolInstanceChanged) =
  ChannelState.ConfiguringAfterUpdate(
    channel = event.toolInstance.channel,
    tool = event.toolInstance.tool,
    changeOptions = current.changeOptions,
    oldToolInstance = current.oldToolInstance,
    pendingConfigurators = current.pendingConfigurators
  )

/**
 * Registers the same five events as the install variant, but for ConfiguringAfterUpdate.
 */
private fun StateMachine.StateBuilder.configureConfiguringAfterUpdate() {
  on(ChannelEvent.ContinueConfiguring::class, ::continueConfiguringAfterUpdate)
  on(ChannelEvent.Failed::class, ::failedAfterUpdate)
  on(ChannelEvent.Request.Cancel::class, ::cancelAfterUpdate)
  on(ChannelEvent.Installed::class, ::installedAfterUpdate)
  on(ChannelEvent.ToolInstanceChanged::class, ::toolInstanceChangedAfterUpdate)
}

/**
 * The cast needs an EphemeralTool, as in the self-update case. staged carries into Installing,
 * while reason and restartState are dropped.
 */
private fun requestUpdatePending(current: ChannelState.UpdatePending, event: ChannelEvent.Request.Update) =
  ChannelState.Installing(
    channel = current.channel,
    tool = current.tool as EphemeralTool,
    changeOptions = current.changeOptions,
    build = current.build,
    directory = current.directory,
    staged = current.staged
  )

/**
 * Uses the event's channel and tool and carries every pending field, including reason,
 * restartState and staged, into the refresh.
 */
private fun toolInstanceChangedPending(current: ChannelState.UpdatePending, event: ChannelEvent.ToolInstanceChanged) =
  ChannelState.RefreshingPendingToolUpdate(
    channel = event.toolInstance.channel,
    tool = event.toolInstance.tool,
    changeOptions = current.changeOptions,
    build = current.build,
    directory = current.directory,
    reason = current.reason,
    restartState = current.restartState,
    staged = current.staged
  )

// Only refresh when the requested settings change actually alters the channel.
private fun channelSettingsChangeRequired(current: ChannelState.UpdatePending, event: ChannelEvent.ChannelSettingsChangeRequired): State {
  // event.update derives a new channel from the current one; the channel is only refreshed when
  // the result is not equal to it.
  val updatedChannel = event.update(current.channel)
  return if (updatedChannel != current.channel) {
    ChannelState.RefreshingPendingToolUpdate(
      channel = updatedChannel,
      tool = current.tool,
      changeOptions = current.changeOptions,
      build = current.build,
      directory = current.directory,
      reason = current.reason,
      restartState = current.restartState,
      staged = current.staged
    )
  }
  else {
    // Returning the same instance means no transition, for example when a requested setting
    // already has that value.
    current
  }
}

/**
 * Only reason changes; the build, restartState and staged flag are kept.
 */
private fun uninstallFailed(current: ChannelState.UpdatePending, event: ChannelEvent.UninstallFailed) =
  current.copy(reason = event.reason)

/**
 * A staged update survives a failure as StagedUpdate with build and directory. Otherwise the
 * machine refreshes and the pending build is lost; for example, staged=false leads to Refreshing.
 */
private fun failedPending(current: ChannelState.UpdatePending, event: ChannelEvent.Failed): State =
  if (current.staged) {
    ChannelState.StagedUpdate(
      channel = current.channel,
      tool = current.tool,
      changeOptions = current.changeOptions,
      build = current.build,
      directory = current.directory
    )
  } else {
    ChannelState.Refreshing(
      channel = current.channel,
      tool = current.tool,
      changeOptions = current.changeOptions
    )
  }

/**
 * Same target as a tool instance change, but keeps the current channel and tool.
 */
private fun refreshPending(current: ChannelState.UpdatePending, event: ChannelEvent.Refresh) =
  ChannelState.RefreshingPendingToolUpdate(
    channel = current.channel,
    tool = current.tool,
    changeOptions = current.changeOptions,
    build = current.build,
    directory = current.directory,
    reason = current.reason,
    restartState = current.restartState,
    staged = current.staged
  )

/**
 * Of the pending data, only the directory carries into the cancellation.
 */
private fun cancelPending(current: ChannelState.UpdatePending, event: ChannelEvent.Request.Cancel) =
  ChannelState.CancellingPendingUpdate(
    channel = current.channel,
    tool = current.tool,
    changeOptions = current.changeOptions,
    directory = current.directory
  )

/**
 * Only staged=true combined with FailedToStopTool leaves UpdatePending. For example, staged=false
 * with FailedToStopTool records that state and reason in a copy.
 */
private fun restartStateChanged(current: ChannelState.UpdatePending, event: ChannelEvent.RestartStateChanged): State =
  if (current.staged && event.state is ChannelState.SupportRestart.State.FailedToStopTool) {
    ChannelState.StagedUpdate(
      channel = current.channel,
      tool = current.tool,
      changeOptions = current.changeOptions,
      build = current.build,
      directory = current.directory
    )
  } else {
    current.copy(reason = event.reason, restartState = event.state)
  }

/**
 * Marks the tool as stopping and leaves reason unchanged.
 */
private fun requestStopToUpdate(current: ChannelState.UpdatePending, event: ChannelEvent.Request.StopToUpdate) =
  current.copy(restartState = ChannelState.SupportRestart.State.ToolIsStopping())

/**
 * Registers the nine events UpdatePending reacts to.
 */
private fun StateMachine.StateBuilder.configureUpdatePending() {
  on(ChannelEvent.Request.Update::class, ::requestUpdatePending)
  on(ChannelEvent.ToolInstanceChanged::class, ::toolInstanceChangedPending)
  on(ChannelEvent.ChannelSettingsChangeRequired::class, ::channelSettingsChangeRequired)
  on(ChannelEvent.UninstallFailed::class, ::uninstallFailed)
  on(ChannelEvent.Failed::class, ::failedPending)
  on(ChannelEvent.Refresh::class, ::refreshPending)
  on(ChannelEvent.Request.Cancel::class, ::cancelPending)
  on(ChannelEvent.RestartStateChanged::class, ::restartStateChanged)
  on(ChannelEvent.Request.StopToUpdate::class, ::requestStopToUpdate)
}
