/*
 * Defines the transition handlers for one channel's state machine: a pending update, refreshing or
 * cancelling that pending update, the patch path, and applying a configurator. Each `*State`
 * function registers handlers on a `StateMachine.StateBuilder`, one per event class; the handler's
 * declared `ChannelState` subtype is the state it serves, and its return value is the next
 * `State`. Handlers never mutate a state but build a new one, copying fields forward and taking
 * channel and tool from the event when the event carries a newer instance. On the patch path,
 * PatchDownloading goes to PatchVerifying, then Patching, then Installing; a failure at any of
 * these steps falls back to a full Downloading of the same build.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.State

/**
 * Registers nine event handlers for `UpdatePending`; each one passes the state and event to the
 * matching `updatePendingOn*` function, which chooses the next state.
 */
private fun updatePendingState(stateBuilder: StateMachine.StateBuilder) = with(stateBuilder) {
    on(ChannelEvent.Request.Update::class) { state: ChannelState.UpdatePending, it: ChannelEvent.Request.Update ->
        updatePendingOnUpdate(state, it)
    }
    on(ChannelEvent.ToolInstanceChanged::class) { state: ChannelState.UpdatePending, it: ChannelEvent.ToolInstanceChanged ->
        updatePendingOnToolInstanceChanged(state, it)
    }
    on(ChannelEvent.ChannelSettingsChangeRequired::class) { state: ChannelState.UpdatePending, it: ChannelEvent.ChannelSettingsChangeRequired ->
        updatePendingOnChannelSettingsChangeRequired(state, it)
    }
    on(ChannelEvent.UninstallFailed::class) { state: ChannelState.UpdatePending, it: ChannelEvent.UninstallFailed ->
        updatePendingOnUninstallFailed(state, it)
    }
    on(ChannelEvent.Failed::class) { state: ChannelState.UpdatePending, it: ChannelEvent.Failed ->
        updatePendingOnFailed(state, it)
    }
    on(ChannelEvent.Refresh::class) { state: ChannelState.UpdatePending, it: ChannelEvent.Refresh ->
        updatePendingOnRefresh(state, it)
    }
    on(ChannelEvent.Request.Cancel::class) { state: ChannelState.UpdatePending, it: ChannelEvent.Request.Cancel ->
        updatePendingOnCancel(
            state,
            it
        )
    }
    on(ChannelEvent.RestartStateChanged::class) { state: ChannelState.UpdatePending, it: ChannelEvent.RestartStateChanged ->
        updatePendingOnRestartStateChanged(state, it)
    }
    on(ChannelEvent.Request.StopToUpdate::class) { state: ChannelState.UpdatePending, it: ChannelEvent.Request.StopToUpdate ->
        updatePendingOnStopToUpdate(state, it)
    }
}

/**
 * Replaces only channel and tool with the event's instance and carries build, directory, reason,
 * restart state and staged flag forward unchanged, so the pending update survives a tool change
 * during the refresh.
 */
private fun refreshingPendingOnToolInstanceChanged(
    state: ChannelState.RefreshingPendingToolUpdate,
    it: ChannelEvent.ToolInstanceChanged
): State =
    ChannelState.RefreshingPendingToolUpdate(
        it.toolInstance.channel,
        it.toolInstance.tool,
        state.changeOptions,
        state.build,
        state.directory,
        state.reason,
        state.restartState,
        state.staged
    )

/**
 * When the refresh completes, the channel returns to `UpdatePending` with the event's channel and
 * tool and every pending-update field carried over from the refreshing state.
 */
private fun refreshingPendingOnCompleted(
    state: ChannelState.RefreshingPendingToolUpdate,
    it: ChannelEvent.Completed
): State =
    ChannelState.UpdatePending(
        it.channel,
        it.tool,
        state.changeOptions,
        state.build,
        state.directory,
        state.reason,
        state.restartState,
        state.staged
    )

/**
 * Keeps only the directory from the pending update and takes the change options from the event
 * rather than the state; build, reason, restart state and staged are dropped, so the pending
 * update is not resumed from here.
 */
private fun refreshingPendingOnRefreshed(
    state: ChannelState.RefreshingPendingToolUpdate,
    it: ChannelEvent.Refreshed
): State = ChannelState.CancellingPendingUpdate(
    it.toolInstance.channel,
    it.toolInstance.tool,
    it.changeOptions,
    state.directory
)

/**
 * `Completed` resumes the pending update, while `Refreshed` moves on to cancelling it; any other
 * event has no handler registered for this state.
 */
private fun refreshingPendingState(stateBuilder: StateMachine.StateBuilder) = with(stateBuilder) {
    on(ChannelEvent.ToolInstanceChanged::class) { state: ChannelState.RefreshingPendingToolUpdate, it: ChannelEvent.ToolInstanceChanged ->
        refreshingPendingOnToolInstanceChanged(
            state,
            it
        )
    }
    on(ChannelEvent.Completed::class) { state: ChannelState.RefreshingPendingToolUpdate, it: ChannelEvent.Completed ->
        refreshingPendingOnCompleted(state, it)
    }
    on(ChannelEvent.Refreshed::class) { state: ChannelState.RefreshingPendingToolUpdate, it: ChannelEvent.Refreshed ->
        refreshingPendingOnRefreshed(state, it)
    }
}

/**
 * Once the cancellation completes, the channel goes to `Refreshing` with the event's channel and
 * tool; only the change options survive from the cancelled update.
 */
private fun cancellingPendingOnCompleted(
    state: ChannelState.CancellingPendingUpdate,
    it: ChannelEvent.Completed
): State =
    ChannelState.Refreshing(
        it.channel,
        it.tool,
        state.changeOptions
    )

// A cancellation is already running, so a further cancel request keeps the current state.
private fun cancellingPendingOnCancel(state: ChannelState.CancellingPendingUpdate, it: ChannelEvent.Request.Cancel): State =
    state

/**
 * Only `Completed` and `Cancel` are handled here, so the cancellation can end only through
 * `Completed`.
 */
private fun cancellingPendingState(stateBuilder: StateMachine.StateBuilder) = with(stateBuilder) {
    on(ChannelEvent.Completed::class) { state: ChannelState.CancellingPendingUpdate, it: ChannelEvent.Completed ->
        cancellingPendingOnCompleted(
            state,
            it
        )
    }
    on(ChannelEvent.Request.Cancel::class) { state: ChannelState.CancellingPendingUpdate, it: ChannelEvent.Request.Cancel ->
        cancellingPendingOnCancel(
            state,
            it
        )
    }
}

/**
 * Pairs each patch with the downloaded file at the same position; `zip` stops at the shorter list,
 * so 3 patches with 2 files gives 2 pairs to verify.
 */
private fun patchDownloadingOnDownloaded(
    state: ChannelState.PatchDownloading,
    it: ChannelEvent.Downloaded
): State =
    ChannelState.PatchVerifying(
        state.channel,
        state.tool,
        state.changeOptions,
        state.build,
        state.patches.patches.zip(it.files)
    )

/**
 * A patch download failure falls back to downloading the full build. The cast requires the tool to
 * be an `EphemeralTool`; any other tool type throws `ClassCastException`.
 */
private fun patchDownloadingOnFailed(state: ChannelState.PatchDownloading, it: ChannelEvent.Failed): State =
    ChannelState.Downloading(state.channel, state.tool as EphemeralTool, state.changeOptions, state.build)

/**
 * Cancelling at this step is handled by `cancelInstallation`, which the verifying and patching
 * states also use.
 */
private fun patchDownloadingOnCancel(state: ChannelState.PatchDownloading, it: ChannelEvent.Request.Cancel): State =
    cancelInstallation(state)

private fun patchDownloadingOnToolInstanceChanged(
    state: ChannelState.PatchDownloading,
    it: ChannelEvent.ToolInstanceChanged
): State =
    if (it.toolInstance.channel.updateFilter != state.channel.updateFilter) {
        ChannelState.Refreshing(it.toolInstance.channel, it.toolInstance.tool, state.changeOptions)
    } else {
        ChannelState.PatchDownloading(it.toolInstance.channel, it.toolInstance.tool, state.changeOptions, state.build, state.patches)
    }

/**
 * Registers the four events accepted while patches download: completion, failure, cancellation and
 * a tool instance change.
 */
private fun patchDownloadingState(stateBuilder: StateMachine.StateBuilder) = with(stateBuilder) {
    on(ChannelEvent.Downloaded::class) { state: ChannelState.PatchDownloading, it: ChannelEvent.Downloaded ->
        patchDownloadingOnDownloaded(
            state,
            it
        )
    }
    on(ChannelEvent.Failed::class) { state: ChannelState.PatchDownloading, it: ChannelEvent.Failed ->
        patchDownloadingOnFailed(state, it)
    }
    on(ChannelEvent.Request.Cancel::class) { state: ChannelState.PatchDownloading, it: ChannelEvent.Request.Cancel ->
        patchDownloadingOnCancel(
            state,
            it
        )
    }
    on(ChannelEvent.ToolInstanceChanged::class) { state: ChannelState.PatchDownloading, it: ChannelEvent.ToolInstanceChanged ->
        patchDownloadingOnToolInstanceChanged(
            state,
            it
        )
    }
}

/**
 * A failed verification falls back to a full download of the same build rather than retrying the
 * patches; the tool must be an `EphemeralTool` or the cast throws.
 */
private fun patchVerifyingOnVerificationFailed(
    state: ChannelState.PatchVerifying,
    it: ChannelEvent.VerificationFailed
): State =
    ChannelState.Downloading(state.channel, state.tool as EphemeralTool, state.changeOptions, state.build)

/**
 * Passes the verified patch and file pairs on unchanged, so `Patching` applies exactly the pairs
 * built when the download finished.
 */
private fun patchVerifyingOnVerificationSuccessful(
    state: ChannelState.PatchVerifying,
    it: ChannelEvent.VerificationSuccessful
): State =
    ChannelState.Patching(state.channel, state.tool, state.changeOptions, state.build, state.patches)

private fun patchVerifyingOnCancel(state: ChannelState.PatchVerifying, it: ChannelEvent.Request.Cancel): State =
    cancelInstallation(state)

/**
 * Unlike the downloading step, this step does not compare update filters; a tool change always
 * keeps verifying the same build and patches.
 */
private fun patchVerifyingOnToolInstanceChanged(
    state: ChannelState.PatchVerifying,
    it: ChannelEvent.ToolInstanceChanged
): State =
    ChannelState.PatchVerifying(it.toolInstance.channel, it.toolInstance.tool, state.changeOptions, state.build, state.patches)

/**
 * Registers the verification outcomes together with cancellation and tool instance changes for
 * `PatchVerifying`.
 */
private fun patchVerifyingState(stateBuilder: StateMachine.StateBuilder) = with(stateBuilder) {
    on(ChannelEvent.VerificationFailed::class) { state: ChannelState.PatchVerifying, it: ChannelEvent.VerificationFailed ->
        patchVerifyingOnVerificationFailed(
            state,
            it
        )
    }
    on(ChannelEvent.VerificationSuccessful::class) { state: ChannelState.PatchVerifying, it: ChannelEvent.VerificationSuccessful ->
        patchVerifyingOnVerificationSuccessful(
            state,
            it
        )
    }
    on(ChannelEvent.Request.Cancel::class) { state: ChannelState.PatchVerifying, it: ChannelEvent.Request.Cancel ->
        patchVerifyingOnCancel(
            state,
            it
        )
    }
    on(ChannelEvent.ToolInstanceChanged::class) { state: ChannelState.PatchVerifying, it: ChannelEvent.ToolInstanceChanged ->
        patchVerifyingOnToolInstanceChanged(
            state,
            it
        )
    }
}

/**
 * A patching failure also falls back to a full download of the same build, with the same
 * `EphemeralTool` cast requirement.
 */
private fun patchingOnPatchingFailed(state: ChannelState.Patching, it: ChannelEvent.PatchingFailed): State =
    ChannelState.Downloading(state.channel, state.tool as EphemeralTool, state.changeOptions, state.build)

/**
 * The directory produced by patching comes from the event and becomes the install source for
 * `Installing`.
 */
private fun patchingOnPatchingSuccessful(
    state: ChannelState.Patching,
    it: ChannelEvent.PatchingSuccessful
): State =
    ChannelState.Installing(state.channel, state.tool as EphemeralTool, state.changeOptions, state.build, it.directory)

private fun patchingOnCancel(state: ChannelState.Patching, it: ChannelEvent.Request.Cancel): State =
    cancelInstallation(state)

/**
 * As in verifying, a tool change swaps only channel and tool and keeps the build and patch pairs.
 */
private fun patchingOnToolInstanceChanged(
    state: ChannelState.Patching,
    it: ChannelEvent.ToolInstanceChanged
): State =
    ChannelState.Patching(it.toolInstance.channel, it.toolInstance.tool, state.changeOptions, state.build, state.patches)

/**
 * Registers the patching outcomes together with cancellation and tool instance changes for
 * `Patching`.
 */
private fun patchingState(stateBuilder: StateMachine.StateBuilder) = with(stateBuilder) {
    on(ChannelEvent.PatchingFailed::class) { state: ChannelState.Patching, it: ChannelEvent.PatchingFailed ->
        patchingOnPatchingFailed(state, it)
    }
    on(ChannelEvent.PatchingSuccessful::class) { state: ChannelState.Patching, it: ChannelEvent.PatchingSuccessful ->
        patchingOnPatchingSuccessful(state, it)
    }
    on(ChannelEvent.Request.Cancel::class) { state: ChannelState.Patching, it: ChannelEvent.Request.Cancel ->
        patchingOnCancel(
            state,
            it
        )
    }
    on(ChannelEvent.ToolInstanceChanged::class) { state: ChannelState.Patching, it: ChannelEvent.ToolInstanceChanged ->
        patchingOnToolInstanceChanged(
            state,
            it
        )
    }
}

/**
 * On completion, the channel becomes `Idle` with the event's channel and tool, which can differ
 * from the ones held in the state.
 */
private fun applyingConfiguratorOnCompleted(
    state: ChannelState.ApplyingConfigurator,
    it: ChannelEvent.Completed
): State =
    ChannelState.Idle(it.channel, it.tool, state.changeOptions)

/**
 * On failure, the channel becomes `Idle` with the state's own channel and tool; nothing from the
 * failure event is kept.
 */
private fun applyingConfiguratorOnFailed(
    state: ChannelState.ApplyingConfigurator,
    it: ChannelEvent.Failed
): State =
    ChannelState.Idle(state.channel, state.tool, state.changeOptions)

/**
 * Cancelling a configurator goes straight to `Idle` with the state's channel and tool rather than
 * through `cancelInstallation`.
 */
private fun applyingConfiguratorOnCancel(
    state: ChannelState.ApplyingConfigurator,
    it: ChannelEvent.Request.Cancel
): State =
    ChannelState.Idle(state.channel, state.tool, state.changeOptions)
