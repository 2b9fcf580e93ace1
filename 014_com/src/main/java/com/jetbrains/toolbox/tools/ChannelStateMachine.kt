/*
 * Defines the transition table of a per-channel state machine that tracks installing, updating,
 * downgrading, configuring and uninstalling one tool. Each state block maps an event to the next
 * ChannelState, built mostly from the current state's channel, tool and changeOptions plus data
 * carried by the event. Installs and updates usually run Idle, then Downloading or
 * PatchDownloading, then a verifying step, then Unpacking or Patching, then Installing, then a
 * configuring step, then Refreshing, and back to Idle. Failures and cancellations pass through the
 * shared helpers abortInstallation and cancelInstallation, and update requests pass through
 * updateTo. Most busy states handle ToolInstanceChanged by swapping in the new channel and tool
 * while keeping their progress data.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChannelState.ApplyingConfigurator
import com.jetbrains.toolbox.tools.model.ChannelState.BackupVerifying
import com.jetbrains.toolbox.tools.model.ChannelState.CancellingPendingUpdate
import com.jetbrains.toolbox.tools.model.ChannelState.ConfigurationPending
import com.jetbrains.toolbox.tools.model.ChannelState.ConfiguringAfterInstall
import com.jetbrains.toolbox.tools.model.ChannelState.ConfiguringAfterUpdate
import com.jetbrains.toolbox.tools.model.ChannelState.Downloading
import com.jetbrains.toolbox.tools.model.ChannelState.HasTargetBuild
import com.jetbrains.toolbox.tools.model.ChannelState.Idle
import com.jetbrains.toolbox.tools.model.ChannelState.InstallationUnsuccessful
import com.jetbrains.toolbox.tools.model.ChannelState.Installing
import com.jetbrains.toolbox.tools.model.ChannelState.PatchDownloading
import com.jetbrains.toolbox.tools.model.ChannelState.PatchVerifying
import com.jetbrains.toolbox.tools.model.ChannelState.Patching
import com.jetbrains.toolbox.tools.model.ChannelState.Refreshing
import com.jetbrains.toolbox.tools.model.ChannelState.RefreshingPendingUpdate
import com.jetbrains.toolbox.tools.model.ChannelState.ResettingSettings
import com.jetbrains.toolbox.tools.model.ChannelState.SelfUpdate
import com.jetbrains.toolbox.tools.model.ChannelState.Uninstalling
import com.jetbrains.toolbox.tools.model.ChannelState.Unpacking
import com.jetbrains.toolbox.tools.model.ChannelState.UpdateFailed
import com.jetbrains.toolbox.tools.model.ChannelState.UpdatePending
import com.jetbrains.toolbox.tools.model.ChannelState.Verifying
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance
import name.kropp.kotlinx.gettext.Gettext
import org.tinylog.kotlin.Logger

/**
 * Builds the machine starting from the given state. Each handler below returns the next state as a
 * new value, and the only side effect in this file is logging inside updateTo.
 */
fun channelStateMachine(
    initial: ChannelState
): StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> =
    StateMachine.Builder<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>(
    initial,
    ChannelEvent.MultiQueueable::class
).apply {
    // Idle is the only state that accepts user requests for update, downgrade, uninstall, reset
    // and configuration, so every such flow starts from a settled channel.
    state<ChannelState.Idle> {
        // The handler compares the current channel and tool with the event's. If both are equal it
        // keeps the current state. Otherwise it refreshes against the new instance.
        on<ChannelEvent.ToolInstanceChanged> { state, event ->
            if (event.toolInstance.channel == state.channel && event.toolInstance.tool == state.tool) {
                // Keeping the same object when nothing differs means no new state is produced for
                // a redundant notification.
                state
            } else {
                // The event's channel and tool are used, but the existing changeOptions are kept
                // until the refresh reports new ones through Refreshed.
                Refreshing(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions)
            }
        }
        on<ChannelEvent.ToolInstanceChangeRequired> { state, event ->
            event.update((state as ChannelState.HoldsInstalledTool).toToolInstance())
                .let { state.copy(it.channel, it.tool) }
        }
        on<ChannelEvent.Refresh> { state, _ ->
            Refreshing(state.channel, state.tool, state.changeOptions)
        }
        on<ChannelEvent.ConfigurationRequired> { state, event ->
            ApplyingConfigurator(state.channel, state.tool, state.changeOptions, event.configurator)
        }
        on<ChannelEvent.ConfigurationOnClosedToolRequired> { state, event ->
            ConfigurationPending(
                state.channel,
                state.tool,
                state.changeOptions,
                event.terminator,
                event.configurator
            )
        }
        on<ChannelEvent.Completed> { state, _ ->
            state
        }
        on<ChannelEvent.Request.Update> { state, _ ->
            updateTo(state, state.changeOptions.update)
        }
        on<ChannelEvent.Request.UpdateToSkipped> { state, _ ->
            updateTo(state, state.changeOptions.skippedUpdate)
        }
        on<ChannelEvent.Request.UpdateTo> { state, event ->
            updateTo(state, ToolUpdate.Full(event.toolBuild))
        }
        on<ChannelEvent.Request.Downgrade> { state, _ ->
            val downgrade = state.changeOptions.downgrade
            // With no downgrade target in changeOptions, the request is a no-op and the channel
            // stays idle.
            if (downgrade == null) {
                // Returning the same state leaves the skipped list untouched, because the build is
                // only marked as skipped once a downgrade is actually started.
                state
            } else {
                // The build being left is marked as skipped so it is not offered again right away
                val channel = state.channel.copy(
                    updateFilter = state.channel.updateFilter.copy(
                        skipped = (state.channel.updateFilter.skipped +
                                state.tool.buildNumber).toMutableList()
                    )
                )

                // The handler looks for a kept backup whose buildNumber matches the downgrade
                // target's id, searching the updated channel copy. The backup entries are the same
                // as in the original channel, because only updateFilter was changed.
                val backupDir = channel.backupOptions.entries
                    .firstOrNull { it.buildNumber == downgrade.build.build.id }
                    ?.directory

                // The path depends on whether a backup was found. Without one, the target build is
                // downloaded from scratch. With one, the backup directory is checked before it is
                // reused.
                if (backupDir == null) {
                    // Downloading leads into the same verify, unpack and install path that a
                    // normal full update uses.
                    Downloading(channel, state.tool, state.changeOptions, downgrade.build)
                } else {
                    // If BackupVerifying reports VerificationFailed, the state falls back to
                    // Downloading. If it reports success, the backup directory goes straight to
                    // Installing with no unpack step.
                    BackupVerifying(channel, state.tool, state.changeOptions, downgrade.build, backupDir)
                }
            }
        }
        on<ChannelEvent.Request.Uninstall> { state, _ ->
            Uninstalling(state.channel, state.tool, state.changeOptions)
        }
        on<ChannelEvent.Request.ResetSettings> { state, _ ->
            ResettingSettings(state.channel, state.tool, state.changeOptions)
        }
    }

    // Refreshing waits for Refreshed, which supplies fresh changeOptions and returns the channel
    // to Idle.
    state<ChannelState.Refreshing> {
        // A Refresh that arrives while a refresh is already running is absorbed instead of
        // starting another one.
        on<ChannelEvent.Refresh> { state, _ -> state }
        on<ChannelEvent.Refreshed> { _, event ->
            Idle(event.toolInstance.channel, event.toolInstance.tool, event.changeOptions)
        }
        on<ChannelEvent.DirectoryMissing> { state, _ ->
            Uninstalling(state.channel, state.tool, state.changeOptions, false)
        }
        on<ChannelEvent.ToolInstanceChanged> { state, event ->
            Refreshing(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions)
        }
    }

    // The tool in Initial may not be an InstalledTool. Refresh and Detected only act when it is
    // one, and otherwise leave the state unchanged. Install always starts a download.
    state<ChannelState.Initial> {
        // The build to install comes from the request event, because Initial carries no target
        // build.
        on<ChannelEvent.Request.Install> { state, event ->
            Downloading(state.channel, state.tool, state.changeOptions, event.build)
        }
        on<ChannelEvent.Refresh> { state, _ ->
            when (val tool = state.tool) {
                is InstalledTool ->
                    Refreshing(state.channel, tool, state.changeOptions)
                else -> state
            }
        }
        on<ChannelEvent.Detected> { state, _ ->
            when (val tool = state.tool) {
                is InstalledTool ->
                    ConfiguringAfterInstall(state.channel, tool, state.changeOptions)
                else -> state
            }
        }
    }

    // Downloading is used for full installs, full updates, downgrades without a backup, and
    // fallbacks from the patch path.
    state<ChannelState.Downloading> {
        // The download must yield exactly one file. single() throws if the event carries none or
        // more than one.
        on<ChannelEvent.Downloaded> { state, event ->
            Verifying(state.channel, state.tool, state.changeOptions, state.build, event.files.single())
        }
        on<ChannelEvent.InstallFailed> { state, event ->
            abortInstallation(state, event.reason)
        }
        on<ChannelEvent.Request.Cancel> { state, _ -> cancelInstallation(state) }
        on<ChannelEvent.ToolInstanceChanged> { state, event ->
            if (event.toolInstance.channel.updateFilter != state.channel.updateFilter) {
                // If the channel's update filter changed during the download, the current target
                // may no longer be valid. The download is dropped and the channel is refreshed.
                Refreshing(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions)
            } else {
                // If the update filter is the same, the download continues toward the same build
                // with the updated channel and tool.
                Downloading(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions, state.build)
            }
        }
    }

    // A failed checksum or signature check on the downloaded file is reported as
    // VerificationFailed through abortInstallation. Success moves on to unpacking the same file.
    state<ChannelState.Verifying> {
        on<ChannelEvent.VerificationFailed> { state, _ ->
            abortInstallation(state, FailedUpdate.Reason.Failed.VerificationFailed)
        }
        on<ChannelEvent.Request.Cancel> { state, _ -> cancelInstallation(state) }
        on<ChannelEvent.VerificationSuccessful> { state, _ ->
            Unpacking(state.channel, state.tool, state.changeOptions, state.build, state.file)
        }
        on<ChannelEvent.ToolInstanceChanged> { state, event ->
            Verifying(
                event.toolInstance.channel,
                event.toolInstance.tool,
                state.changeOptions,
                state.build,
                state.file
            )
        }
    }

    // Unpacking keeps the archive file so that a ToolInstanceChanged during this step can rebuild
    // the state without losing it.
    state<ChannelState.Unpacking> {
        on<ChannelEvent.InstallFailed> { state, event ->
            abortInstallation(state, event.reason)
        }
        on<ChannelEvent.Request.Cancel> { state, _ -> cancelInstallation(state) }
        on<ChannelEvent.Unpacked> { state, event ->
            if (state.tool.toolId == WellKnownApplications.toolbox) {
                // When the tool being updated is Toolbox itself, the unpacked directory goes to
                // SelfUpdate instead of the ordinary Installing path.
                SelfUpdate(state.channel, state.tool, state.changeOptions, state.build, event.directory)
            } else {
                // For every other tool, the unpacked directory becomes the source that Installing
                // copies from.
                Installing(state.channel, state.tool, state.changeOptions, state.build, event.directory)
            }
        }
        on<ChannelEvent.ToolInstanceChanged> { state, event ->
            Unpacking(
                event.toolInstance.channel,
                event.toolInstance.tool,
                state.changeOptions,
                state.build,
                state.file
            )
        }
    }

    // Verification of a backup never aborts the flow. A failed check falls back to a fresh
    // download of the same build.
    state<ChannelState.BackupVerifying> {
        on<ChannelEvent.VerificationFailed> { state, _ ->
            Downloading(state.channel, state.tool, state.changeOptions, state.build)
        }
        on<ChannelEvent.VerificationSuccessful> { state, _ ->
            Installing(state.channel, state.tool, state.changeOptions, state.build, state.backupDirectory)
        }
        on<ChannelEvent.Request.Cancel> { state, _ -> cancelInstallation(state) }
        on<ChannelEvent.ToolInstanceChanged> { state, event ->
            BackupVerifying(
                event.toolInstance.channel,
                event.toolInstance.tool,
                state.changeOptions,
                state.build,
                state.backupDirectory
            )
        }
    }

    // In Installing, the outcome depends on whether the tool was already installed. Failures of an
    // installed tool park the new build in UpdatePending so it can be retried. A fresh install
    // that fails ends in InstallationUnsuccessful.
    state<ChannelState.Installing> {
        on<ChannelEvent.Failed> { state, event ->
            when (val tool = state.tool) {
                is InstalledTool ->
                    UpdatePending(
                        state.channel, tool, state.changeOptions, state.build, state.unpackedDirectory,
                        UninstallResult.Blocked(event.error.localize(Gettext.Fallback))
                    )
                is InstallingTool ->
                    InstallationUnsuccessful(state.channel, tool, event.error)
            }
        }
        on<ChannelEvent.UninstallFailed> { state, event ->
            when (val tool = state.tool) {
                is InstalledTool ->
                    UpdatePending(
                        state.channel, tool, state.changeOptions, state.build, state.unpackedDirectory,
                        event.reason
                    )
                is InstallingTool ->
                    InstallationUnsuccessful(
                        state.channel,
                        tool,
                        event.reason.toLocalizableString(tool.toolName)
                    )
            }
        }
        on<ChannelEvent.Request.Cancel> { state, _ -> cancelInstallation(state) }
        on<ChannelEvent.Copied> { state, event ->
            // Returning to the previous build drops the newest history entry, otherwise the new build is prepended
            val newHistory = if (event.channel.history.toolBuilds.drop(1).firstOrNull() == state.build) {
                // For example, with event history [B5, B4, B3] and state.build B4, drop(1) starts
                // with B4, so the result is [B4, B3].
                event.channel.history.toolBuilds.drop(1)
            } else {
                // For example, with history [B4, B3] and a new build B5, the result is [B5, B4,
                // B3]. take(9) caps the history at ten entries including the new build.
                listOf(state.build) + state.channel.history.toolBuilds.take(9)
            }
            // Backup entries whose directory is the one just installed from are removed, so the
            // build now in use is no longer listed as a backup.
            val backupOptions =
                event.channel.backupOptions.copy(
                    entries = event.channel.backupOptions.entries.filter { it.directory != state.unpackedDirectory }
                        .toSet()
                )
            // An update removes the installed build's id from the skipped list and passes the
            // previous ToolInstance to ConfiguringAfterUpdate. A fresh install keeps the event
            // channel's update filter as it is.
            when (val tool = state.tool) {
                is InstalledTool ->
                    ConfiguringAfterUpdate(
                        event.channel.copy(
                            updateFilter = state.channel.updateFilter.copy(
                                skipped = (state.channel.updateFilter.skipped -
                                        state.build.build.id).toMutableList()
                            ),
                            backupOptions = backupOptions,
                            history = event.channel.history.copy(toolBuilds = newHistory)
                        ),
                        event.tool,
                        state.changeOptions,
                        ToolInstance(state.channel, tool)
                    )
                is InstallingTool ->
                    ConfiguringAfterInstall(
                        event.channel.copy(
                            backupOptions = backupOptions,
                            history = event.channel.history.copy(toolBuilds = newHistory)
                        ),
                        event.tool, state.changeOptions
                    )
            }

        }
        on<ChannelEvent.ToolInstanceChanged> { state, event ->
            state.copy(channel = event.toolInstance.channel, tool = event.toolInstance.tool)
        }
    }

    // SelfUpdate only handles Failed. It clears selfUpdateInProgress and returns to Idle. The cast
    // requires the tool to be an InstalledTool, and throws otherwise.
    state<ChannelState.SelfUpdate> {
        on<ChannelEvent.Failed> { state, _ ->
            Idle(
                state.channel.copy(
                    selfUpdateInProgress = false
                ), state.tool as InstalledTool, state.changeOptions
            )
        }
    }

    // Every outcome of post-install configuration, including failure and cancel, ends in
    // Refreshing, so the channel is re-read before it returns to Idle.
    state<ChannelState.ConfiguringAfterInstall> {
        on<ChannelEvent.Failed> { state, _ ->
            Refreshing(state.channel, state.tool, state.changeOptions)
        }
        on<ChannelEvent.Request.Cancel> { state, _ ->
            Refreshing(state.channel, state.tool, state.changeOptions)
        }
        on<ChannelEvent.Installed> { state, event ->
            Refreshing(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions)
        }
        on<ChannelEvent.ToolInstanceChanged> { state, event ->
            ConfiguringAfterInstall(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions)
        }
    }

    // This state works like ConfiguringAfterInstall. The difference is that ToolInstanceChanged
    // uses copy, so the previous ToolInstance held by this state is kept.
    state<ChannelState.ConfiguringAfterUpdate> {
        on<ChannelEvent.Failed> { state, _ ->
            Refreshing(state.channel, state.tool, state.changeOptions)
        }
        on<ChannelEvent.Request.Cancel> { state, _ ->
            Refreshing(state.channel, state.tool, state.changeOptions)
        }
        on<ChannelEvent.Installed> { state, event ->
            Refreshing(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions)
        }
        on<ChannelEvent.ToolInstanceChanged> { state, event ->
            state.copy(channel = event.toolInstance.channel, tool = event.toolInstance.tool)
        }
    }

    // UpdatePending holds an unpacked build that could not be installed, together with the reason.
    // Request.Update retries Installing from the stored directory. Cancel discards the directory
    // through CancellingPendingUpdate.
    state<ChannelState.UpdatePending> {
        on<ChannelEvent.Request.Update> { state, _ ->
            Installing(state.channel, state.tool, state.changeOptions, state.build, state.directory)
        }
        on<ChannelEvent.ToolInstanceChanged> { state, event ->
            RefreshingPendingUpdate(
                event.toolInstance.channel,
                event.toolInstance.tool,
                state.changeOptions,
                state.build,
                state.directory,
                state.reason
            )
        }
        on<ChannelEvent.UninstallFailed> { state, event ->
            UpdatePending(
                state.channel,
                state.tool,
                state.changeOptions,
                state.build,
                state.directory,
                event.reason
            )
        }
        on<ChannelEvent.Failed> { state, _ ->
            Refreshing(state.channel, state.tool, state.changeOptions)
        }
        on<ChannelEvent.Refresh> { state, _ ->
            RefreshingPendingUpdate(
                state.channel,
                state.tool,
                state.changeOptions,
                state.build,
                state.directory,
                state.reason
            )
        }
        on<ChannelEvent.Request.Cancel> { state, _ ->
            CancellingPendingUpdate(state.channel, state.tool, state.changeOptions, state.directory)
        }
    }

    // This state refreshes while keeping the pending build, directory and reason. Completed
    // returns to UpdatePending with the event's channel and tool. Refreshed instead cancels the
    // pending update and keeps the refreshed changeOptions.
    state<ChannelState.RefreshingPendingUpdate> {
        on<ChannelEvent.ToolInstanceChanged> { state, event ->
            RefreshingPendingUpdate(
                event.toolInstance.channel,
                event.toolInstance.tool,
                state.changeOptions,
                state.build,
                state.directory,
                state.reason
            )
        }
        on<ChannelEvent.Completed> { state, event ->
            UpdatePending(
                event.channel,
                event.tool,
                state.changeOptions,
                state.build,
                state.directory,
                state.reason
            )
        }
        on<ChannelEvent.Refreshed> { state, event ->
            CancellingPendingUpdate(event.toolInstance.channel, event.toolInstance.tool, event.changeOptions,
                state.directory)
        }
    }

    // A repeated Cancel leaves the state unchanged while the cancellation runs. Completed then
    // refreshes with the event's channel and tool.
    state<ChannelState.CancellingPendingUpdate> {
        on<ChannelEvent.Completed> { state, event ->
            Refreshing(event.channel, event.tool, state.changeOptions)
        }
        on<ChannelEvent.Request.Cancel> { state, _ ->
            state
        }
    }
    // In PatchDownloading, Downloaded pairs each patch with a downloaded file by position. zip
    // stops at the shorter list, so extra files or patches are dropped. Failed falls back to a
    // full download of the same build.
    state<ChannelState.PatchDownloading> {
        on<ChannelEvent.Downloaded> { state, event ->
            PatchVerifying(
                state.channel,
                state.tool,
                state.changeOptions,
                state.build,
                state.patches.patches.zip(event.files)
            )
        }
        on<ChannelEvent.Failed> { state, _ ->
            Downloading(state.channel, state.tool, state.changeOptions, state.build)
        }
        on<ChannelEvent.Request.Cancel> { state, _ -> cancelInstallation(state) }
        on<ChannelEvent.ToolInstanceChanged> { state, event ->
            if (event.toolInstance.channel.updateFilter != state.channel.updateFilter) {
                // As in Downloading, a changed update filter drops the patch download and
                // refreshes the channel.
                Refreshing(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions)
            } else {
                // An unchanged filter keeps the same patch set and target build with the new
                // channel and tool.
                PatchDownloading(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions, state.build,
                    state.patches)
            }
        }
    }

    // A failed patch verification never aborts the update. It falls back to Downloading the full
    // build.
    state<ChannelState.PatchVerifying> {
        on<ChannelEvent.VerificationFailed> { state, _ ->
            Downloading(state.channel, state.tool, state.changeOptions, state.build)
        }
        on<ChannelEvent.VerificationSuccessful> { state, _ ->
            Patching(state.channel, state.tool, state.changeOptions, state.build, state.patches)
        }
        on<ChannelEvent.Request.Cancel> { state, _ -> cancelInstallation(state) }
        on<ChannelEvent.ToolInstanceChanged> { state, event ->
            PatchVerifying(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions, state.build,
                state.patches)
        }
    }

    // Patching falls back to a full download on PatchingFailed. On success, the directory it
    // produced goes to Installing, like an unpacked full build.
    state<ChannelState.Patching> {
        on<ChannelEvent.PatchingFailed> { state, _ ->
            Downloading(state.channel, state.tool, state.changeOptions, state.build)
        }
        on<ChannelEvent.PatchingSuccessful> { state, event ->
            Installing(state.channel, state.tool, state.changeOptions, state.build, event.directory)
        }
        on<ChannelEvent.Request.Cancel> { state, _ -> cancelInstallation(state) }
        on<ChannelEvent.ToolInstanceChanged> { state, event ->
            Patching(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions, state.build, state.patches)
        }
    }

    // Every outcome of applying a configurator returns to Idle. Only Completed takes the channel
    // and tool from the event.
    state<ChannelState.ApplyingConfigurator> {
        on<ChannelEvent.Completed> { state, event ->
            Idle(event.channel, event.tool, state.changeOptions)
        }
        on<ChannelEvent.Failed> { state, _ ->
            Idle(state.channel, state.tool, state.changeOptions)
        }
        on<ChannelEvent.Request.Cancel> { state, _ ->
            Idle(state.channel, state.tool, state.changeOptions)
        }
        on<ChannelEvent.ToolInstanceChanged> { state, event ->
            ApplyingConfigurator(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions, state.configurator)
        }
    }
    // ConfigurationPending holds a configurator that waits for the tool to be closed. Completed
    // then applies it, while Failed or Cancel drops it and returns to Idle.
    state<ChannelState.ConfigurationPending> {
        on<ChannelEvent.ConfigurationOnClosedToolRequired> { state, event ->
            if (state.terminator.isTerminationPurposeEqual(event.terminator)) {
                // When the new request's terminator has the same purpose, the existing state is
                // kept, including its configurator, and the event's configurator is ignored.
                state
            } else {
                // A terminator with a different purpose replaces both the terminator and the
                // configurator.
                ConfigurationPending(
                    state.channel,
                    state.tool,
                    state.changeOptions,
                    event.terminator,
                    event.configurator
                )
            }
        }
        on<ChannelEvent.ToolInstanceChanged> { state, event ->
            ConfigurationPending(
                event.toolInstance.channel, event.toolInstance.tool, state.changeOptions,
                state.terminator, state.configurator
            )
        }
        on<ChannelEvent.Completed> { state, _ ->
            ApplyingConfigurator(state.channel, state.tool, state.changeOptions, state.configurator)
        }
        on<ChannelEvent.Failed> { state, _ ->
            Idle(state.channel, state.tool, state.changeOptions)
        }
        on<ChannelEvent.Request.Cancel> { state, _ ->
            Idle(state.channel, state.tool, state.changeOptions)
        }
    }
    // ResettingSettings only leaves on Completed, taking the channel and tool from the event.
    state<ChannelState.ResettingSettings> {
        on<ChannelEvent.Completed> { state, event ->
            Idle(event.channel, event.tool, state.changeOptions)
        }
    }

    // During uninstall, ToolInstanceChanged is ignored. Both Failed and UninstallFailed return to
    // Idle with the old data. Uninstalled produces a state that carries no changeOptions.
    state<ChannelState.Uninstalling> {
        on<ChannelEvent.Uninstalled> { state, _ ->
            ChannelState.Uninstalled(state.channel, state.tool)
        }
        on<ChannelEvent.Failed> { state, _ ->
            Idle(state.channel, state.tool, state.changeOptions)
        }
        on<ChannelEvent.UninstallFailed> { state, _ ->
            Idle(state.channel, state.tool, state.changeOptions)
        }
        on<ChannelEvent.ToolInstanceChanged> { state, _ -> state }
    }

    // UpdateFailed stays put until UpdatePostponed. That event records the failed update as
    // postponedUpdate in the update filter and refreshes the channel.
    state<ChannelState.UpdateFailed> {
        on<ChannelEvent.UpdatePostponed> { state, event ->
            Refreshing(
                state.channel.copy(
                    updateFilter = state.channel.updateFilter.copy(
                        postponedUpdate = event.failedUpdate
                    )
                ),
                state.tool,
                state.changeOptions
            )
        }
    }

}.build()

/**
 * updateTo turns an optional update method into the next state. A null method leaves the state
 * unchanged. Full goes to Downloading, and Patches goes to PatchDownloading.
 */
private fun updateTo(state: ChannelState, updateMethod: ToolUpdate?): ChannelState {
    // A request is rejected only when there is an update and changeOptions reports that it is not
    // ready to apply. A null update still falls through to the logging below before the state is
    // returned.
    return if (updateMethod != null && !state.changeOptions.isReadyToApply()) {
        Logger.warn("Request to update '${state.channel.installationDirectory}' to build=${updateMethod.build.build.id} is ignored, because tool status is ${state.changeOptions.status}")
        state
    } else {
        // The history check only decides which log message is written. An empty history is logged
        // as making a later downgrade impossible.
        if (state.channel.history.toolBuilds.isEmpty()) {
            // No warning is logged for Toolbox itself when its history is empty.
            if (state.tool.toolId != WellKnownApplications.toolbox) {
                Logger.warn("Channel history is empty for ${state.channel.displayNameWithVersion(state.tool)}, downgrade will not be possible")
            }
        } else {
            Logger.info("Channel history is not empty for ${state.channel.displayNameWithVersion(state.tool)}, downgrade will be possible")
        }
        // The when covers null, Full and Patches. Null returns the state unchanged.
        when (updateMethod) {
            // This happens when changeOptions has no update or skipped update to offer.
            null -> state
            is ToolUpdate.Full ->
                Downloading(state.channel, state.tool, state.changeOptions, updateMethod.build)
            is ToolUpdate.Patches ->
                PatchDownloading(
                    state.channel,
                    state.tool as InstalledTool,
                    state.changeOptions,
                    updateMethod.build,
                    updateMethod.patches
                )
        }
    }
}

/**
 * abortInstallation maps a failure to the tool's kind. An installed tool goes to UpdateFailed,
 * which keeps the target build and the reason. A fresh install goes to InstallationUnsuccessful
 * with the reason's explanation, or the localized text "Canceled" when the reason is not a Failed
 * reason.
 */
private fun abortInstallation(state: HasTargetBuild, reason: FailedUpdate.Reason): ChannelState =
    when (val tool = state.tool) {
        is InstalledTool ->
            UpdateFailed(state.channel, tool, state.changeOptions, state.build, reason)
        is InstallingTool ->
            InstallationUnsuccessful(
                state.channel,
                tool,
                (reason as? FailedUpdate.Reason.Failed)?.explanation ?: trl("Canceled")
            )
    }

/**
 * A cancel is routed through abortInstallation with Reason.Cancelled. A fresh install therefore
 * reports "Canceled", and an installed tool lands in UpdateFailed with that reason.
 */
private fun cancelInstallation(state: HasTargetBuild): ChannelState =
    abortInstallation(state, FailedUpdate.Reason.Cancelled)
