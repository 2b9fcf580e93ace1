/*
 * Defines event-to-state transitions for several channel states: discarding a staged update,
 * verifying a backup, installing, and Toolbox self-update. Each private function receives a
 * StateBuilder for one ChannelState subtype and registers `on<Event>` handlers. Inside each
 * handler the current state is the receiver, so its fields are read directly and the returned
 * value becomes the next state. Returning `this` keeps the state unchanged, which absorbs repeated
 * or irrelevant events.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import org.tinylog.kotlin.Logger

private

/**
 * While a staged update is being discarded, completion moves to Refreshing. A new stage request
 * becomes ReplacingStagedUpdate, which carries the same directory so the old staged files are
 * still known.
 */
fun discardingStagedUpdateStates(state: StateMachine.StateBuilder<ChannelState.DiscardingStagedUpdate>){
    state.on<ChannelEvent.Completed> {
        ChannelState.Refreshing(channel, tool, changeOptions)
    }

    state.on<ChannelEvent.Request.DiscardStagedUpdate> {
        // A second discard request while already discarding returns the same state, so duplicates
        // have no effect.
        this
    }

    state.on<ChannelEvent.Request.StageUpdateTo> { event ->
        ChannelState.ReplacingStagedUpdate(channel, tool, changeOptions, event.toolBuild, directory)
    }

    // A tool instance change is passed to discardStagedUpdate together with the current state and
    // its directory.
    state.on<ChannelEvent.ToolInstanceChanged> { event ->
        discardStagedUpdate(this, directory, event.toolInstance)
    }
}

private

/**
 * If backup verification fails, the build is downloaded again. If it succeeds, installation
 * proceeds from backupDirectory.
 */
fun backupVerifyingStates(state: StateMachine.StateBuilder<ChannelState.BackupVerifying>){
    state.on<ChannelEvent.VerificationFailed> {
        ChannelState.Downloading(channel, tool, changeOptions, build)
    }

    state.on<ChannelEvent.VerificationSuccessful> {
        ChannelState.Installing(channel, tool, changeOptions, build, backupDirectory)
    }

    state.on<ChannelEvent.Request.Cancel> {
        cancelInstallation(this)
    }

    // Rebuilds this state with the changed instance's channel and tool, keeping build and
    // backupDirectory, so verification continues against fresh tool data.
    state.on<ChannelEvent.ToolInstanceChanged> { event ->
        ChannelState.BackupVerifying(event.toolInstance.channel, event.toolInstance.tool, changeOptions, build, backupDirectory)
    }
}

private

fun installingStates(state: StateMachine.StateBuilder<ChannelState.Installing>){
    // For an already installed tool, `staged` selects UpdateFailed or UpdatePending. The pending
    // branch wraps the localized failure explanation in UninstallResult.Blocked. A first-time
    // install ends in InstallationUnsuccessful.
    state.on<ChannelEvent.InstallFailed> { event ->
        when (tool) {
            is InstalledTool -> if (staged) {
                ChannelState.UpdateFailed(channel, tool, changeOptions, build, event.reason)
            } else { // state is pending
                ChannelState.UpdatePending(
                    channel,
                    tool,
                    changeOptions,
                    build,
                    unpackedDirectory,
                    UninstallResult.Blocked(event.reason.explanation.localize(Gettext.fallback)),
                    ChannelState.SupportRestart.State.Idle
                )
            }

            is InstallingTool -> ChannelState.InstallationUnsuccessful(channel, tool, event.reason.explanation)
        }
    }

    // On uninstall failure, a staged update returns to StagedUpdate with the same unpacked
    // directory. A pending one records the failure reason in UpdatePending.
    state.on<ChannelEvent.UninstallFailed> { event ->
        when (tool) {
            is InstalledTool -> if (staged) {
                ChannelState.StagedUpdate(channel, tool, changeOptions, build, unpackedDirectory)
            } else { // state is pending
                ChannelState.UpdatePending(
                    channel,
                    tool,
                    changeOptions,
                    build,
                    unpackedDirectory,
                    event.reason,
                    ChannelState.SupportRestart.State.Idle
                )
            }

            is InstallingTool -> ChannelState.InstallationUnsuccessful(
                channel,
                tool,
                event.reason.toLocalizableString(tool.toolName)
            )
        }
    }

    state.on<ChannelEvent.Request.Cancel> {
        cancelInstallation(this)
    }

    state.on<ChannelEvent.Copied> { event ->
        // Going back to the previous build drops the newest history entry; otherwise the build is prepended
        // and at most ten builds are kept.
        val newHistoryBuilds =
            if (event.channel.history.toolBuilds.drop(1).firstOrNull() == build) {
                // Example: history [B2, B1, B0] with build B1 gives [B1, B0]. Installing a new B3
                // over ten entries keeps B3 plus the first nine.
                event.channel.history.toolBuilds.drop(1)
            } else {
                (listOf(build) + channel.history.toolBuilds.take(10 - 1))
            }
        // Removes any backup entry that points at the directory just installed from.
        val backupOptions = event.channel.backupOptions.run {
            copy(entries.filterNot { entry -> entry.directory == unpackedDirectory }.toSet())
        }
        when (tool) {
            is InstalledTool -> {
                // Updates also remove this build's id from the skipped list. They pass a
                // ToolInstance built from the pre-update channel and tool.
                ChannelState.ConfiguringAfterUpdate(
                    event.channel.copy(
                        backupOptions = backupOptions,
                        history = event.channel.history.copy(toolBuilds = newHistoryBuilds),
                        updateFilter = channel.updateFilter.copy(
                            skipped = channel.updateFilter.skipped.minus(build.build.id).toMutableList()
                        ),
                    ),
                    event.tool,
                    changeOptions,
                    ToolInstance(channel, tool)
                )
            }

            is InstallingTool ->
                ChannelState.ConfiguringAfterInstall(
                    event.channel.copy(
                        backupOptions = backupOptions,
                        history = event.channel.history.copy(toolBuilds = newHistoryBuilds),
                    ),
                    event.tool,
                    changeOptions
                )
        }
    }

    // Instance changes arriving mid-install are logged and dropped, so the install keeps its
    // original channel and tool.
    state.on<ChannelEvent.ToolInstanceChanged> { event ->
        Logger.warn("Ignoring a tool instance change for ${channel.displayNameWithVersion(tool)}, because the tool is installing")
        this
    }


    // ----------------------------------------//
    // States for applying update for Toolbox //
    // --------------------------------------//
}

private

fun selfUpdateStates(state: StateMachine.StateBuilder<ChannelState.SelfUpdate>){
    // A failed self-update with auto-update enabled turns auto-update off and returns to Idle.
    // Otherwise it becomes SelfUpdatePending with a false flag. Both branches cast tool to
    // InstalledTool, and the cast throws if the tool is of another type.
    state.on<ChannelEvent.Failed> {
        if (channel.autoUpdate) {
            ChannelState.Idle(channel.copy(autoUpdate = false), tool as InstalledTool, changeOptions)
        } else {
            ChannelState.SelfUpdatePending(channel, tool as InstalledTool, changeOptions, build, unpackedDirectory, false)
        }
    }
}

private

/**
 * A pending self-update waits in place until the user requests the update, which starts SelfUpdate
 * with the same build and directory.
 */
fun selfUpdatePendingStates(state: StateMachine.StateBuilder<ChannelState.SelfUpdatePending>){
    state.on<ChannelEvent.WaitForUserAction> {
        this
    }

    state.on<ChannelEvent.Request.Update> {
        Logger.info("User initiated installation of Toolbox App ${build.version.name}, starting applying the update...")
        ChannelState.SelfUpdate(channel, tool, changeOptions, build, unpackedDirectory)
    }

    // Both an instance change and a refresh lead to RefreshingPendingSelfUpdate and carry
    // proceedOnceInBackground forward. This branch takes the channel and tool from the event.
    state.on<ChannelEvent.ToolInstanceChanged> { event ->
        ChannelState.RefreshingPendingSelfUpdate(
            event.toolInstance.channel,
            event.toolInstance.tool,
            changeOptions,
            build,
            unpackedDirectory,
            proceedOnceInBackground
        )
    }

    // A refresh reuses the current channel and tool.
    state.on<ChannelEvent.Refresh> {
        ChannelState.RefreshingPendingSelfUpdate(
            channel,
            tool,
            changeOptions,
            build,
            unpackedDirectory,
            proceedOnceInBackground
        )
    }
}
