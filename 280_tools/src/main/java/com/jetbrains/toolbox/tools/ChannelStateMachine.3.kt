/*
 * Defines, for several channel states, which events the state machine accepts and which state each
 * event leads to. Each function registers `on<Event>` handlers on a StateBuilder; inside a handler
 * the receiver is the current state, and a handler stays put by returning `this`. Downloading,
 * InstallingExternally and Verifying share the abortInstallation and cancelInstallation helpers,
 * and Downloading and Verifying also share the staged-update rules. Refreshing hands its two
 * refresh events to separate functions. Where ToolInstanceChanged is handled, it either rebuilds
 * the state from the event's channel and tool or ignores the event.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChannelState.ConfiguringAfterInstall
import com.jetbrains.toolbox.tools.model.ChannelState.Downloading
import com.jetbrains.toolbox.tools.model.ChannelState.Idle
import com.jetbrains.toolbox.tools.model.ChannelState.Initial
import com.jetbrains.toolbox.tools.model.ChannelState.InstallationUnsuccessful
import com.jetbrains.toolbox.tools.model.ChannelState.Installing
import com.jetbrains.toolbox.tools.model.ChannelState.Recovering
import com.jetbrains.toolbox.tools.model.ChannelState.Refreshing
import com.jetbrains.toolbox.tools.model.ChannelState.Uninstalling
import com.jetbrains.toolbox.tools.model.ChannelState.Verifying
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstalledTool

// Per-state transition wiring of the channel state machine for the refreshing, initial,
// recovering, preinstalling, downloading, installing-externally and verifying states.
// Members used here but declared elsewhere in this file:
// private fun ChannelState.replaceStagedUpdate(replacement: ToolBuild): ChannelState
// fun discardStagedUpdate(state: ChannelState, path: Path = ...): ChannelState
// private fun ChannelState.HasTargetBuild.abortInstallation(reason: FailedUpdate.Reason): ChannelState
// private fun ChannelState.HasTargetBuild.cancelInstallation(): ChannelState
// private fun refreshingOnRefresh(state: ChannelState.Refreshing, event: ChannelEvent.Refresh): State
// private fun refreshingOnRefreshed(state: ChannelState.Refreshing, event: ChannelEvent.Refreshed): State

private fun StateMachine.StateBuilder<ChannelState.Refreshing>.refreshingTransitions() {
    // A ToolInstanceChanged event below restarts Refreshing with the new channel and tool and a
    // requestNumber one higher, so a request number of 3 becomes 4.
    on<ChannelEvent.Refresh> { event ->
        refreshingOnRefresh(this, event)
    }

    on<ChannelEvent.Refreshed> { event ->
        refreshingOnRefreshed(this, event)
    }

    on<ChannelEvent.DirectoryMissing> {
        // A missing directory during a refresh goes straight to Uninstalling, keeping the current
        // channel, tool and change options.
        Uninstalling(channel, tool, changeOptions, false)
    }

    on<ChannelEvent.ToolInstanceChanged> { event ->
        Refreshing(
            event.toolInstance.channel,
            event.toolInstance.tool,
            changeOptions,
            requestNumber + 1
        )
    }
}

/**
 * Initial leaves this state only when the tool is an InstalledTool; otherwise the Recovery,
 * Refresh and Detected events all return the state unchanged.
 */
private fun StateMachine.StateBuilder<ChannelState.Initial>.initialTransitions() {
    on<ChannelEvent.Recovery> {
        when (tool) {
            is InstalledTool -> Recovering(channel, tool, changeOptions)
            else -> this
        }
    }

    on<ChannelEvent.Refresh> {
        when (tool) {
            is InstalledTool -> Refreshing(channel, tool, changeOptions)
            else -> this
        }
    }

    on<ChannelEvent.Detected> {
        when (tool) {
            is InstalledTool -> ConfiguringAfterInstall(channel, tool, changeOptions)
            else -> this
        }
    }

    on<ChannelEvent.ToolInstanceChanged> { event ->
        if (event.toolInstance.channel == channel && event.toolInstance.tool == tool) {
            // No state change
            this
        } else {
            // Initial is rebuilt only when the channel or the tool differs by equality, and
            // changeOptions is not passed on here.
            Initial(event.toolInstance.channel, event.toolInstance.tool)
        }
    }
}

private fun StateMachine.StateBuilder<ChannelState.Recovering>.recoveringTransitions() {
    // A failed recovery falls back to an ordinary refresh, while ResumeInstallation enters
    // Installing with the event's channel, build, unpacked directory and stage but keeps the
    // current tool.
    on<ChannelEvent.Failed> {
        Refreshing(channel, tool, changeOptions)
    }

    on<ChannelEvent.ResumeInstallation> { event ->
        Installing(event.channel, tool, changeOptions, event.build, event.unpackedDirectory, event.stage)
    }
}

private fun StateMachine.StateBuilder<ChannelState.Preinstalling>.preinstallingTransitions() {
    // Preinstalled takes channel, tool and options from the event rather than from the current
    // state; Failed keeps the current ones and records the event's error.
    on<ChannelEvent.Preinstalled> { event ->
        Idle(event.channel, event.tool, event.changeOptions)
    }

    on<ChannelEvent.Failed> { event ->
        InstallationUnsuccessful(channel, tool, event.error)
    }
}

private fun StateMachine.StateBuilder<ChannelState.Downloading>.downloadingTransitions() {
    // single() throws unless the download produced exactly one file; the staged flag carries over
    // into Verifying.
    on<ChannelEvent.Downloaded> { event ->
        Verifying(channel, tool, changeOptions, build, event.files.single(), staged)
    }

    on<ChannelEvent.InstallFailed> { event ->
        abortInstallation(event.reason)
    }

    on<ChannelEvent.Request.Cancel> {
        cancelInstallation()
    }

    on<ChannelEvent.Request.DiscardStagedUpdate> {
        // Discarding acts only on a staged download. StageUpdateTo replaces the build only when
        // the download is staged and the build ids differ, so a request for the same id leaves the
        // state as it is.
        if (staged) discardStagedUpdate(this) else this
    }

    on<ChannelEvent.Request.StageUpdateTo> { e ->
        if (staged && build.build.id != e.toolBuild.build.id) replaceStagedUpdate(e.toolBuild) else this
    }

    on<ChannelEvent.ToolInstanceChanged> { event ->
        if (event.toolInstance.channel.updateFilter != channel.updateFilter) {
            // A changed updateFilter abandons the download and refreshes instead; otherwise the
            // same build and staged flag continue under the new channel and tool.
            Refreshing(event.toolInstance.channel, event.toolInstance.tool, changeOptions)
        } else {
            Downloading(
                event.toolInstance.channel, event.toolInstance.tool, changeOptions, build, staged
            )
        }
    }
}

private fun StateMachine.StateBuilder<ChannelState.InstallingExternally>.installingExternallyTransitions() {
    // Copied leads to configuration with the event's channel and tool, and ToolInstanceChanged is
    // ignored while installing externally.
    on<ChannelEvent.Copied> { event ->
        ConfiguringAfterInstall(event.channel, event.tool, changeOptions)
    }

    on<ChannelEvent.InstallFailed> { event ->
        abortInstallation(event.reason)
    }

    on<ChannelEvent.Request.Cancel> {
        cancelInstallation()
    }

    on<ChannelEvent.ToolInstanceChanged> { this }
}

private fun StateMachine.StateBuilder<ChannelState.Verifying>.verifyingTransitions() {
    on<ChannelEvent.VerificationFailed> {
        // The failure reason is fixed here rather than taken from the event.
        abortInstallation(FailedUpdate.Reason.Failed.VerificationFailed)
    }

    on<ChannelEvent.Request.Cancel> {
        cancelInstallation()
    }

    on<ChannelEvent.Request.DiscardStagedUpdate> {
        // Discard and StageUpdateTo follow the same staged rules as Downloading; this state
        // registers no ToolInstanceChanged handler.
        if (staged) discardStagedUpdate(this) else this
    }

    on<ChannelEvent.Request.StageUpdateTo> { e ->
        if (staged && build.build.id != e.toolBuild.build.id) replaceStagedUpdate(e.toolBuild) else this
    }
}
