/*
 * Builds the tool channel's state machine and computes its next states. The factory seeds a
 * builder with the initial state and the multi-queueable event class, then registers one handler
 * per state class. The private helpers below compute transitions. Each one either returns a new
 * state that carries the channel, tool, change options and target build forward, or returns its
 * receiver unchanged when a guard fails, so callers can treat that as a no-op.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ChangeOptions
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolBuild
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.displayNameWithVersion

import okio.Path

import org.tinylog.kotlin.Logger

// Builds the channel state machine and holds the helpers that compute the
// next channel state for updates, staging, discarding and aborting installs.
fun channelStateMachine(initial: State): StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> {
    // The builder takes the full event type plus its queueable and multi-queueable subsets as type
    // parameters; only the multi-queueable class is also passed at runtime.
    val builder = StateMachine.Builder<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>(
        initial,
        ChannelEvent.MultiQueueable::class
    )
    // There are 33 registrations, each binding a state class to a handler numbered by registration
    // order from 0 to 32. The first two are plain State classes; the rest are ChannelState
    // classes.
    builder.state(State.PrepareInstallation::class, ::channelStateMachineState0)
    builder.state(State.PrepareInstallationWithoutFeed::class, ::channelStateMachineState1)
    builder.state(ChannelState.Idle::class, ::channelStateMachineState2)
    builder.state(ChannelState.CheckingForUpdates::class, ::channelStateMachineState3)
    builder.state(ChannelState.Refreshing::class, ::channelStateMachineState4)
    builder.state(ChannelState.Initial::class, ::channelStateMachineState5)
    builder.state(ChannelState.Recovering::class, ::channelStateMachineState6)
    builder.state(ChannelState.Preinstalling::class, ::channelStateMachineState7)
    builder.state(ChannelState.Downloading::class, ::channelStateMachineState8)
    builder.state(ChannelState.InstallingExternally::class, ::channelStateMachineState9)
    builder.state(ChannelState.Verifying::class, ::channelStateMachineState10)
    builder.state(ChannelState.Unpacking::class, ::channelStateMachineState11)
    builder.state(ChannelState.StagedUpdate::class, ::channelStateMachineState12)
    builder.state(ChannelState.ReplacingStagedUpdate::class, ::channelStateMachineState13)
    builder.state(ChannelState.DiscardingStagedUpdate::class, ::channelStateMachineState14)
    builder.state(ChannelState.BackupVerifying::class, ::channelStateMachineState15)
    builder.state(ChannelState.Installing::class, ::channelStateMachineState16)
    builder.state(ChannelState.SelfUpdate::class, ::channelStateMachineState17)
    builder.state(ChannelState.SelfUpdatePending::class, ::channelStateMachineState18)
    builder.state(ChannelState.RefreshingPendingSelfUpdate::class, ::channelStateMachineState19)
    builder.state(ChannelState.ConfiguringAfterInstall::class, ::channelStateMachineState20)
    builder.state(ChannelState.ConfiguringAfterUpdate::class, ::channelStateMachineState21)
    builder.state(ChannelState.UpdatePending::class, ::channelStateMachineState22)
    builder.state(ChannelState.RefreshingPendingToolUpdate::class, ::channelStateMachineState23)
    builder.state(ChannelState.CancellingPendingUpdate::class, ::channelStateMachineState24)
    builder.state(ChannelState.PatchDownloading::class, ::channelStateMachineState25)
    builder.state(ChannelState.PatchVerifying::class, ::channelStateMachineState26)
    builder.state(ChannelState.Patching::class, ::channelStateMachineState27)
    builder.state(ChannelState.ApplyingConfigurator::class, ::channelStateMachineState28)
    builder.state(ChannelState.ConfigurationPending::class, ::channelStateMachineState29)
    builder.state(ChannelState.ResettingSettings::class, ::channelStateMachineState30)
    builder.state(ChannelState.Uninstalling::class, ::channelStateMachineState31)
    builder.state(ChannelState.UpdateFailed::class, ::channelStateMachineState32)
    return builder.build()
}

/**
 * Picks the next state for an update request from Idle. For example, a Full update with
 * checkForUpdates true goes to CheckingForUpdates with the update's build. With checkForUpdates
 * false it goes to Downloading instead.
 */
private fun ChannelState.Idle.updateTo(updateMethod: ToolUpdate?, checkForUpdates: Boolean = false): ChannelState {
    // A null updateMethod skips this readiness check and reaches the null branch below, which
    // returns the same Idle state.
    if (updateMethod != null && !changeOptions.isReadyToApply()) {
        Logger.warn("Request to update '${channel.installationDirectory}' to build=${updateMethod.build.build.id} is ignored, because tool status is ${changeOptions.status}")
        return this
    } else {
        // These log lines only record whether an older build stays available to return to. The
        // toolbox application itself is left out of the empty-history warning.
        if (channel.history.toolBuilds.isEmpty()) {
            if (tool.toolId != WellKnownApplications.toolbox) {
                Logger.warn(
                    "Channel history is empty for ${channel.displayNameWithVersion(tool)}, " +
                            "downgrade will not be possible"
                )
            }
        } else {
            Logger.info(
                "Channel history is not empty for ${channel.displayNameWithVersion(tool)}, " +
                        "downgrade will be possible"
            )
        }
    }
    // When checkForUpdates is true, CheckingForUpdates receives only the build, so a Patches
    // update drops its patch list on that path.
    return when (updateMethod) {
        is ToolUpdate.Full -> {
            if (checkForUpdates) {
                ChannelState.CheckingForUpdates(channel, tool, changeOptions, updateMethod.build)
            } else {
                ChannelState.Downloading(
                    channel,
                    tool,
                    changeOptions,
                    updateMethod.build
                )
            }
        }

        is ToolUpdate.Patches -> {
            if (checkForUpdates) {
                ChannelState.CheckingForUpdates(channel, tool, changeOptions, updateMethod.build)
            } else {
                // Only this branch passes the patch list on, so patch downloading gets what it
                // needs without a full download.
                ChannelState.PatchDownloading(
                    channel,
                    tool,
                    changeOptions,
                    updateMethod.build,
                    updateMethod.patches
                )
            }
        }

        null -> this
    }
}

/**
 * Uses the same readiness guard as updateTo, but without logging. It has no checking step and
 * always starts a download marked with stageUpdate.
 */
private fun ChannelState.Idle.stageUpdateTo(build: ToolBuild): ChannelState {
    if (!changeOptions.isReadyToApply()) {
        return this
    }

    return ChannelState.Downloading(
        channel,
        tool = tool,
        changeOptions = changeOptions,
        build = build,
        stageUpdate = true,
    )
}

private fun ChannelState.replaceStagedUpdate(build: ToolBuild): ChannelState {
    // Replacing a staged update needs an InstalledTool. For a tool that is still being installed,
    // the current state is returned as is.
    val tool = tool as? InstalledTool ?: return this
    return ChannelState.ReplacingStagedUpdate(
        channel,
        tool = tool,
        changeOptions = changeOptions,
        build = build,
    )
}

/**
 * installDir defaults to null and is passed through unchanged, so callers may omit it.
 */
private fun ChannelState.discardStagedUpdate(installDir: Path? = null): ChannelState {
    val tool = tool as? InstalledTool ?: return this
    return ChannelState.DiscardingStagedUpdate(
        channel,
        tool = tool,
        changeOptions = changeOptions,
        installDir = installDir,
    )
}

/**
 * Unlike the overload above, this one takes the channel and tool from toolInstance. changeOptions
 * still comes from the receiver. The request is ignored unless toolInstance holds an
 * InstalledTool.
 */
private fun ChannelState.discardStagedUpdate(
    installDir: Path?,
    toolInstance: ToolInstance
): ChannelState {
    val tool = toolInstance.tool as? InstalledTool ?: return this
    return ChannelState.DiscardingStagedUpdate(
        toolInstance.channel,
        tool = tool,
        changeOptions = changeOptions,
        installDir = installDir,
    )
}

/**
 * A first install that fails becomes InstallationUnsuccessful with a text reason: the explanation
 * of a Failed reason, or the translated "Canceled" for any other reason. A failed update of an
 * installed tool becomes UpdateFailed, which keeps the target build and the original reason. The
 * when has no else branch, so these two tool types cover every case the compiler accepts.
 */
private fun ChannelState.HasTargetBuild.abortInstallation(reason: FailedUpdate.Reason): ChannelState {
    return when (val tool = tool) {
        is InstallingTool -> {
            ChannelState.InstallationUnsuccessful(
                channel,
                tool,
                failureReason = ((reason as? FailedUpdate.Reason.Failed)?.explanation
                    ?: trl("Canceled"))
            )
        }

        is InstalledTool -> {
            ChannelState.UpdateFailed(
                channel,
                tool,
                changeOptions,
                build,
                reason
            )
        }
    }
}

/**
 * For a tool that is still installing, this yields InstallationUnsuccessful with the "Canceled"
 * text, because Cancelled is not a Failed reason.
 */
private fun ChannelState.HasTargetBuild.cancelInstallation(): ChannelState {
    return abortInstallation(FailedUpdate.Reason.Cancelled)
}

/**
 * Every field comes from the request, not from the receiver. stageUpdate is not passed, so its
 * default applies.
 */
private fun State.PrepareInstallation.install(
    request: ChannelEvent.Request.Install
): State {
    return ChannelState.Downloading(
        request.channel,
        tool = request.tool,
        changeOptions = request.changeOptions,
        build = request.build
    )
}

/**
 * The request's change options are not read; external installs always start with
 * ChangeOptions.noChanges.
 */
private fun State.PrepareInstallation.installExternally(
    request: ChannelEvent.Request.InstallExternally
): State {
    return ChannelState.InstallingExternally(
        request.channel,
        request.tool,
        ChangeOptions.noChanges,
        request.build
    )
}

/**
 * Keeps the receiver's tool so that the failed preparation state still knows which tool it was
 * for, and stores the event's error next to it.
 */
private fun State.PrepareInstallation.fail(
    event: ChannelEvent.Failed
): State {
    return State.PrepareInstallationFailed(
        channelTool = tool,
        error = event.error
    )
}
