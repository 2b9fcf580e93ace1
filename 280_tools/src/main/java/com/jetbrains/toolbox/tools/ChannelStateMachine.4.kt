/*
 * Registers the transition handlers for four channel states on a shared StateMachine builder,
 * where each handler returns the next ChannelState, and returning `this` keeps the current one. A
 * build normally flows from Verifying to Unpacking, then to StagedUpdate, SelfUpdatePending or
 * Installing, depending on the staged flag and the tool. From StagedUpdate, applying moves on to
 * UpdatePending, while staging a different build goes to ReplacingStagedUpdate, which returns to
 * Downloading for the replacement once the old one is completed. The functions are private, so
 * only code in this file can attach them to a builder.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import org.tinylog.kotlin.Logger

// Transitions for the verifying, unpacking, staged-update and replacing-staged-update states.

private fun verifyingState(builder: StateMachine.Builder<ChannelState, ChannelEvent>) {
    builder.state<ChannelState.Verifying> {
        // Failure, cancel, discard and restage requests are delegated to helpers that take the
        // current Verifying state and the event.
        on<ChannelEvent.VerificationFailed> { verificationFailed(this, it) }
        on<ChannelEvent.Request.Cancel> { verifyingCancel(this, it) }
        on<ChannelEvent.Request.DiscardStagedUpdate> { verifyingDiscardStagedUpdate(this, it) }
        on<ChannelEvent.Request.StageUpdateTo> { verifyingStageUpdateTo(this, it) }
        on<ChannelEvent.VerificationSuccessful> {
            // The build, file, options and staged flag carry over unchanged, so unpacking works on
            // the same verified file.
            ChannelState.Unpacking(channel, tool, changeOptions, build, file, staged)
        }
        on<ChannelEvent.ToolInstanceChanged> {
            // Only the channel and tool are refreshed from the new instance, and the download in
            // progress is kept.
            val toolInstance = it.toolInstance
            ChannelState.Verifying(toolInstance.channel, toolInstance.tool, changeOptions, build, file, staged)
        }
    }
}

private fun unpackingState(builder: StateMachine.Builder<ChannelState, ChannelEvent>) {
    builder.state<ChannelState.Unpacking> {

        on<ChannelEvent.InstallFailed> {
            abortInstallation(it.reason)
        }

        on<ChannelEvent.Request.Cancel> {
            cancelInstallation()
        }

        on<ChannelEvent.Request.DiscardStagedUpdate> {
            // A discard only matters for a staged download; a regular install ignores it and stays
            // in Unpacking.
            if (staged) {
                discardStagedUpdate()
            } else {
                this
            }
        }

        on<ChannelEvent.Request.StageUpdateTo> {
            // This replaces the build only when staged and the IDs differ: with build 5 staged, a
            // request for 6 replaces it, while a request for 5 or any non-staged unpack stays put.
            if (staged && build.build.id != it.toolBuild.build.id) {
                replaceStagedUpdate(it.toolBuild)
            } else {
                this
            }
        }

        on<ChannelEvent.Unpacked> {
            // The branch order matters: a staged update is parked first, even for the Toolbox tool
            // itself.
            when {
                staged -> {
                    ChannelState.StagedUpdate(channel, tool as InstalledTool, changeOptions, build, it.directory)
                }

                // The Toolbox App does not install right away; it waits in SelfUpdatePending with
                // the unpacked directory.
                tool.toolId == WellKnownApplications.toolbox -> {
                    Logger.info("Toolbox App ${build.version.name} is downloaded. Awaiting user action or background state to install.")
                    ChannelState.SelfUpdatePending(channel, tool as InstalledTool, changeOptions, build, it.directory, true)
                }

                else -> {
                    ChannelState.Installing(channel, tool, changeOptions, build, it.directory)
                }
            }
        }
        on<ChannelEvent.ToolInstanceChanged> {
            val toolInstance = it.toolInstance
            ChannelState.Unpacking(toolInstance.channel, toolInstance.tool, changeOptions, build, file, staged)
        }
    }
}

private fun stagedUpdateState(builder: StateMachine.Builder<ChannelState, ChannelEvent>) {
    builder.state<ChannelState.StagedUpdate> {

        on<ChannelEvent.Request.ApplyStagedUpdate> {
            // If the apply request targets a build other than the staged one, check throws
            // IllegalStateException instead of applying a stale build.
            check(build.build.id == it.targetBuildNumber) { "The requested staged build ${it.targetBuildNumber} no longer matches ${build.build.id}" }
            ChannelState.UpdatePending(
                channel,
                tool,
                changeOptions,
                build,
                directory,
                initialReason = it.initialReason,
                supportRestart = ChannelState.SupportRestart.State.ToolIsStopping(),
                ignoreMessageTillToolDoesNotStop = true
            )
        }

        on<ChannelEvent.Request.Cancel> {
            ChannelState.CancellingPendingUpdate(channel, tool, changeOptions, directory)
        }

        on<ChannelEvent.Request.DiscardStagedUpdate> {
            discardStagedUpdate(directory)
        }

        on<ChannelEvent.Request.StageUpdateTo> {
            // Restaging the same build ID is a no-op, and a different ID starts a replacement that
            // keeps the old directory.
            if (build.build.id == it.toolBuild.build.id) {
                this
            } else {
                ChannelState.ReplacingStagedUpdate(channel, tool, changeOptions, it.toolBuild, directory)
            }
        }

        on<ChannelEvent.Refresh> {
            this
        }

        on<ChannelEvent.ToolInstanceChanged> {
            // A changed tool instance invalidates the staged files, so they are discarded for the
            // new instance.
            discardStagedUpdate(directory, it.toolInstance)
        }

        on<ChannelEvent.ChannelSettingsChangeRequired> {
            // The staged update is dropped only when the settings change actually yields a
            // different channel.
            val newChannel = it.update(channel)
            if (newChannel != channel) {
                discardStagedUpdate(
                    directory,
                    ToolInstance(
                        newChannel, tool
                    )
                )
            } else {
                this
            }
        }
    }
}

private fun replacingStagedUpdateState(builder: StateMachine.Builder<ChannelState, ChannelEvent>) {
    builder.state<ChannelState.ReplacingStagedUpdate> {

        // The old staged directory is finished, so the download restarts for the replacement
        // build, passing true as the final flag.
        on<ChannelEvent.Completed> {
            ChannelState.Downloading(
                channel,
                tool,
                changeOptions,
                replacement,
                true
            )
        }

        on<ChannelEvent.Request.DiscardStagedUpdate> {
            discardStagedUpdate(directory)
        }

        on<ChannelEvent.Request.StageUpdateTo> {
            // Later restage requests only swap the target, so the most recent requested build
            // wins.
            copy(replacement = it.toolBuild)
        }

        on<ChannelEvent.ToolInstanceChanged> {
            discardStagedUpdate(directory, it.toolInstance)
        }
    }
}
