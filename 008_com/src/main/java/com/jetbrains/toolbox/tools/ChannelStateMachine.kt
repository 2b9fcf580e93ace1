/*
 * Defines the lifecycle of one tool channel as a table of transitions, from the first install
 * request through download, verification, unpacking, patching, installation, configuration,
 * refresh, pending updates, downgrade, settings reset and uninstall. Each `it.state<S>` block
 * registers handlers that take the current `S` as receiver and return the next state, and
 * returning `this` leaves the state unchanged. The happy install path runs Initial, Downloading,
 * Verifying, Unpacking, Installing, ConfiguringAfterInstall, Refreshing and then Idle. Patch-based
 * updates fall back to a full Downloading of the same build on any patch-stage failure. Failures
 * and cancellations go through `abortInstallation` and updates through `updateTo`, which keep the
 * installed and installing cases apart.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent.Completed
import com.jetbrains.toolbox.tools.model.ChannelEvent.ConfigurationRequired
import com.jetbrains.toolbox.tools.model.ChannelEvent.Copied
import com.jetbrains.toolbox.tools.model.ChannelEvent.Detected
import com.jetbrains.toolbox.tools.model.ChannelEvent.DirectoryMissing
import com.jetbrains.toolbox.tools.model.ChannelEvent.Downloaded
import com.jetbrains.toolbox.tools.model.ChannelEvent.Failed
import com.jetbrains.toolbox.tools.model.ChannelEvent.Installed
import com.jetbrains.toolbox.tools.model.ChannelEvent.PatchingFailed
import com.jetbrains.toolbox.tools.model.ChannelEvent.PatchingSuccessful
import com.jetbrains.toolbox.tools.model.ChannelEvent.Refresh
import com.jetbrains.toolbox.tools.model.ChannelEvent.Refreshed
import com.jetbrains.toolbox.tools.model.ChannelEvent.Request
import com.jetbrains.toolbox.tools.model.ChannelEvent.ToolInstanceChanged
import com.jetbrains.toolbox.tools.model.ChannelEvent.UninstallFailed
import com.jetbrains.toolbox.tools.model.ChannelEvent.Uninstalled
import com.jetbrains.toolbox.tools.model.ChannelEvent.Unpacked
import com.jetbrains.toolbox.tools.model.ChannelEvent.VerificationFailed
import com.jetbrains.toolbox.tools.model.ChannelEvent.VerificationSuccessful
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChannelState.BackupVerifying
import com.jetbrains.toolbox.tools.model.ChannelState.Downloading
import com.jetbrains.toolbox.tools.model.ChannelState.Idle
import com.jetbrains.toolbox.tools.model.ChannelState.InstallationUnsuccessful
import com.jetbrains.toolbox.tools.model.ChannelState.Installing
import com.jetbrains.toolbox.tools.model.ChannelState.PatchDownloading
import com.jetbrains.toolbox.tools.model.ChannelState.PatchVerifying
import com.jetbrains.toolbox.tools.model.ChannelState.Patching
import com.jetbrains.toolbox.tools.model.ChannelState.SelfUpdate
import com.jetbrains.toolbox.tools.model.ChannelState.Unpacking
import com.jetbrains.toolbox.tools.model.ChannelState.Verifying
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.ToolUpdate

import name.kropp.kotlinx.gettext.Gettext

import org.tinylog.kotlin.Logger

/**
 * Builds the state machine starting at `initial`, with `ChannelEvent.MultiQueueable::class` handed
 * to the builder alongside the four type parameters; the transitions below are registered on the
 * builder before `build()` is called.
 */
internal fun channelStateMachine(initial: ChannelState) = StateMachine.Builder<
        ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>(
    initial,
    ChannelEvent.MultiQueueable::class
).also {
    // Idle is the resting state of an installed channel; requests for update, downgrade,
    // uninstall, reset and configuration all start from here.
    it.state<ChannelState.Idle> {
        // A change that reports the same channel and tool values keeps the state as is; any
        // difference triggers a refresh built from the new instance while the current change
        // options are kept.
        on<ToolInstanceChanged> { event ->
            if (event.toolInstance.channel == channel && event.toolInstance.tool == tool) {
                this
            } else {
                ChannelState.Refreshing(event.toolInstance.channel, event.toolInstance.tool, changeOptions)
            }
        }
        on<Refresh> {
            ChannelState.Refreshing(channel, tool, changeOptions)
        }
        on<ConfigurationRequired> { event ->
            ChannelState.ApplyingConfigurator(channel, tool, changeOptions, event.configurator)
        }
        on<Completed> { this }
        on<Request.Update> {
            // `changeOptions.update` may be null, in which case `updateTo` returns the state
            // unchanged.
            updateTo(this, changeOptions.update)
        }
        on<Request.UpdateToSkipped> {
            // Same path as a normal update, but it uses the build recorded as skipped, which may
            // also be null.
            updateTo(this, changeOptions.skippedUpdate)
        }
        on<Request.UpdateTo> { event -> updateTo(this, ToolUpdate.Full(event.toolBuild)) }
        on<Request.Downgrade> {
            // With no downgrade target the request is ignored and the state stays Idle.
            val downgrade = changeOptions.downgrade
            if (downgrade == null) {
                this
            } else {
                // The current build is skipped so it is not offered again; a backup of the target build is reused when present
                val updatedChannel = channel.copy(
                    updateFilter = channel.updateFilter.copy(
                        skipped = (channel.updateFilter.skipped + tool.buildNumber).toMutableList()
                    )
                )
                // Looks for a backup entry whose build number matches the downgrade target's id
                // and takes its directory; the skip list change above is carried into both
                // branches through `updatedChannel`.
                val available = updatedChannel.backupOptions.entries.find { it.buildNumber == downgrade.build.build.id }?.directory
                if (available != null) {
                    // A matching backup is verified first; if that verification fails, the
                    // BackupVerifying handlers fall back to downloading the same build.
                    BackupVerifying(
                        updatedChannel,
                        tool,
                        changeOptions,
                        downgrade.build,
                        available
                    )
                } else {
                    Downloading(updatedChannel, tool as EphemeralTool, changeOptions, downgrade.build)
                }
            }
        }
        on<Request.Uninstall> { ChannelState.Uninstalling(channel, tool, changeOptions) }
        on<Request.ResetSettings> {
            ChannelState.ResettingSettings(channel, tool, changeOptions)
        }
    }
    // While refreshing, another Refresh is ignored, and only Refreshed returns to Idle, taking
    // channel, tool and change options from the event.
    it.state<ChannelState.Refreshing> {
        on<Refresh> { this }
        on<Refreshed> { event ->
            ChannelState.Idle(event.toolInstance.channel, event.toolInstance.tool, event.changeOptions)
        }
        on<DirectoryMissing> {
            // A missing installation directory turns the refresh into an uninstall, passing
            // `false` as the fourth argument.
            ChannelState.Uninstalling(channel, tool, changeOptions, false)
        }
        on<ToolInstanceChanged> { event ->
            ChannelState.Refreshing(event.toolInstance.channel, event.toolInstance.tool, changeOptions)
        }
    }
    // Initial covers a channel that may not be installed yet; Refresh and Detected only act when
    // the tool is already an InstalledTool, otherwise they are ignored.
    it.state<ChannelState.Initial> {
        on<Request.Install> { event ->
            Downloading(channel, tool, changeOptions, event.build)
        }
        on<Refresh> {
            if (tool is InstalledTool) {
                ChannelState.Refreshing(channel, tool, changeOptions)
            } else {
                this
            }
        }
        on<Detected> {
            if (tool is InstalledTool) {
                // A detected existing installation skips downloading and goes straight to
                // post-install configuration.
                ChannelState.ConfiguringAfterInstall(channel, tool, changeOptions)
            } else {
                this
            }
        }
    }
    // Downloading expects a single downloaded file; `single()` throws if the event carries zero or
    // several files.
    it.state<ChannelState.Downloading> {
        on<Downloaded> { event ->
            Verifying(channel, tool, changeOptions, build, event.files.single())
        }
        on<Failed> { event ->
            abortInstallation(this, event.error)
        }
        on<Request.Cancel> {
            // Cancelling an update of an installed tool lands in Idle with the channel disabled,
            // while cancelling a first install ends in InstallationUnsuccessful with the
            // "Cancelled" reason.
            abortInstallation(this, trl("Cancelled"))
        }
        on<ToolInstanceChanged> { event ->
            if (event.toolInstance.channel.updateFilter != channel.updateFilter) {
                ChannelState.Refreshing(event.toolInstance.channel, event.toolInstance.tool, changeOptions)
            } else {
                ChannelState.Downloading(
                    event.toolInstance.channel,
                    event.toolInstance.tool as EphemeralTool,
                    changeOptions,
                    build
                )
            }
        }
    }
    // Verification checks the single downloaded file; success moves the same file on to unpacking,
    // and tool changes are absorbed without leaving the state.
    it.state<ChannelState.Verifying> {
        on<VerificationFailed> {
            abortInstallation(this, trl("Verification failed"))
        }
        on<Request.Cancel> {
            abortInstallation(this, trl("Cancelled"))
        }
        on<VerificationSuccessful> {
            Unpacking(channel, tool, changeOptions, build, file)
        }
        on<ToolInstanceChanged> { event ->
            ChannelState.Verifying(
                event.toolInstance.channel,
                event.toolInstance.tool as EphemeralTool,
                changeOptions,
                build,
                file
            )
        }
    }
    it.state<ChannelState.Unpacking> {
        on<Failed> { event ->
            abortInstallation(this, event.error)
        }
        on<Request.Cancel> {
            abortInstallation(this, trl("Cancelled"))
        }
        on<Unpacked> { event ->
            if (tool.toolId == WellKnownApplications.toolbox) {
                SelfUpdate(channel, tool, changeOptions, build, event.directory)
            } else {
                Installing(channel, tool, changeOptions, build, event.directory)
            }
        }
        on<ToolInstanceChanged> { event ->
            ChannelState.Unpacking(
                event.toolInstance.channel,
                event.toolInstance.tool as EphemeralTool,
                changeOptions,
                build,
                file
            )
        }
    }
    // BackupVerifying has no Failed handler; a failed verification of the backup falls back to a
    // full download instead of aborting.
    it.state<ChannelState.BackupVerifying> {
        on<VerificationFailed> {
            Downloading(channel, tool as EphemeralTool, changeOptions, build)
        }
        on<VerificationSuccessful> {
            // The backup directory is used as the unpacked directory, so on Copied the backup
            // entry for that directory is removed from `backupOptions`.
            Installing(channel, tool as EphemeralTool, changeOptions, build, backupDirectory)
        }
        on<Request.Cancel> {
            abortInstallation(this, trl("Cancelled"))
        }
        on<ToolInstanceChanged> { event ->
            ChannelState.BackupVerifying(
                event.toolInstance.channel,
                event.toolInstance.tool,
                changeOptions,
                build,
                backupDirectory
            )
        }
    }
    it.state<ChannelState.Installing> {
        // For an installed tool, a failed install does not discard the unpacked build: it becomes
        // UpdatePending with a Blocked reason localized through `Gettext.Fallback`, so it can be
        // retried later.
        on<Failed> { event ->
            when (val tool = this.tool) {
                is InstalledTool -> ChannelState.UpdatePending(
                    channel,
                    tool,
                    changeOptions,
                    build, unpackedDirectory, UninstallResult.Blocked(event.error.localize(Gettext.Fallback))
                )
                is InstallingTool -> ChannelState.InstallationUnsuccessful(channel, tool, event.error)
            }
        }
        on<UninstallFailed> { event ->
            when (val tool = this.tool) {
                is InstalledTool -> ChannelState.UpdatePending(
                    channel,
                    tool,
                    changeOptions,
                    build,
                    unpackedDirectory, event.reason
                )
                is InstallingTool -> ChannelState.InstallationUnsuccessful(
                    channel,
                    tool,
                    event.reason.toLocalizableString(tool.toolName)
                )
            }
        }
        on<Request.Cancel> {
            abortInstallation(this, trl("Cancelled"))
        }
        on<Copied> { event ->
            // Returning to the previous build pops it from the history, otherwise the new build is prepended
            val buildNumbers = if (event.channel.history.toolBuilds.drop(1).firstOrNull() == build) {
                event.channel.history.toolBuilds.drop(1)
            } else {
                listOf(build) + channel.history.toolBuilds.take(9)
            }

            // Drops the backup entry that points at the directory just installed from, so it is
            // not offered again as a backup.
            val backupOptions = event.channel.backupOptions.copy(
                entries = event.channel.backupOptions.entries.filterNot {
                    it.directory == unpackedDirectory
                }.toSet()
            )
            when (val tool = this.tool) {
                is InstallingTool -> {
                    ChannelState.ConfiguringAfterInstall(
                        event.channel.copy(
                            backupOptions = backupOptions,
                            history = event.channel.history.copy(
                                toolBuilds = buildNumbers
                            )
                        ),
                        event.tool,
                        changeOptions
                    )
                }
                is InstalledTool -> {
                    // An update clears the installed build id from the skipped list, undoing the
                    // skip added by a downgrade, and bases the filter on the state's channel
                    // rather than the event's.
                    ChannelState.ConfiguringAfterUpdate(
                        event.channel.copy(
                            updateFilter = channel.updateFilter.copy(
                                skipped = (channel.updateFilter.skipped - build.build.id).toMutableList()
                            ),
                            backupOptions = backupOptions,
                            history = event.channel.history.copy(
                                toolBuilds = buildNumbers
                            )
                        ), event.tool, changeOptions
                    )
                }
            }
        }

        on<ToolInstanceChanged> { event ->
            copy(event.toolInstance.channel, event.toolInstance.tool as EphemeralTool)
        }
    }
    // SelfUpdate handles only Failed and returns to Idle with the same channel and change options.
    it.state<ChannelState.SelfUpdate> {
        on<Failed> {
            ChannelState.Idle(channel, tool as InstalledTool, changeOptions)
        }
    }
    // Every exit from post-install configuration, whether it succeeds, fails or is cancelled,
    // leads to a refresh, so the channel state is re-read from disk.
    it.state<ChannelState.ConfiguringAfterInstall> {
        on<Failed> {
            ChannelState.Refreshing(channel, tool, changeOptions)
        }
        on<Request.Cancel> {
            ChannelState.Refreshing(channel, tool, changeOptions)
        }
        on<Installed> { event ->
            ChannelState.Refreshing(event.toolInstance.channel, event.toolInstance.tool, changeOptions)
        }
        on<ToolInstanceChanged> { event ->
            ChannelState.ConfiguringAfterInstall(
                event.toolInstance.channel,
                event.toolInstance.tool,
                changeOptions
            )
        }
    }
    // Mirrors ConfiguringAfterInstall for updates; all outcomes lead to Refreshing.
    it.state<ChannelState.ConfiguringAfterUpdate> {
        on<Failed> {
            ChannelState.Refreshing(channel, tool, changeOptions)
        }
        on<Request.Cancel> {
            ChannelState.Refreshing(channel, tool, changeOptions)
        }
        on<Installed> { event ->
            ChannelState.Refreshing(event.toolInstance.channel, event.toolInstance.tool, changeOptions)
        }
        on<ToolInstanceChanged> { event ->
            ChannelState.ConfiguringAfterUpdate(event.toolInstance.channel, event.toolInstance.tool, changeOptions)
        }
    }
    // UpdatePending keeps the build, its unpacked directory and the blocking reason so the install
    // can be retried with Request.Update without downloading again.
    it.state<ChannelState.UpdatePending> {
        on<Request.Update> {
            Installing(channel, tool as EphemeralTool, changeOptions, build, directory)
        }
        on<ToolInstanceChanged> { event ->
            ChannelState.RefreshingPendingUpdate(
                event.toolInstance.channel, event.toolInstance.tool,
                changeOptions,
                build,
                directory,
                reason
            )
        }
        on<UninstallFailed> { event ->
            ChannelState.UpdatePending(
                channel,
                tool,
                changeOptions,
                build,
                directory,
                reason = event.reason
            )
        }
        on<Failed> {
            // A general failure gives up on the pending update and refreshes the channel.
            ChannelState.Refreshing(channel, tool, changeOptions)
        }
        on<Refresh> {
            ChannelState.RefreshingPendingUpdate(
                channel,
                tool,
                changeOptions,
                build,
                directory,
                reason
            )
        }
        on<Request.Cancel> {
            // Cancelling keeps only the directory, which the cancelling state needs; build and
            // reason are dropped.
            ChannelState.CancellingPendingUpdate(channel, tool, changeOptions, directory)
        }
    }
    // Completed restores UpdatePending with the event's channel and tool, while Refreshed turns
    // the refresh into a cancellation of the pending update.
    it.state<ChannelState.RefreshingPendingUpdate> {
        on<ToolInstanceChanged> { event ->
            ChannelState.RefreshingPendingUpdate(
                event.toolInstance.channel, event.toolInstance.tool,
                changeOptions,
                build,
                directory,
                reason
            )
        }
        on<Completed> { event ->
            ChannelState.UpdatePending(
                event.channel, event.tool,
                changeOptions,
                build,
                directory,
                reason
            )
        }
        on<Refreshed> { event ->
            ChannelState.CancellingPendingUpdate(
                event.toolInstance.channel,
                event.toolInstance.tool,
                event.changeOptions,
                directory
            )
        }
    }
    // CancellingPendingUpdate reacts only to Completed and then refreshes the channel from the
    // event's values.
    it.state<ChannelState.CancellingPendingUpdate> {
        on<Completed> { event ->
            ChannelState.Refreshing(event.channel, event.tool, changeOptions)
        }
    }
    it.state<ChannelState.PatchDownloading> {
        // Pairs each patch with a downloaded file by position; `zip` stops at the shorter list, so
        // extra patches or files are dropped silently.
        on<Downloaded> { event ->
            PatchVerifying(channel, tool, changeOptions, build, patches.patches.zip(event.files))
        }
        on<Failed> {
            // A failed patch download is not fatal: the same build is fetched in full instead.
            Downloading(channel, tool as EphemeralTool, changeOptions, build)
        }
        on<Request.Cancel> {
            abortInstallation(this, trl("Cancelled"))
        }
        on<ToolInstanceChanged> { event ->
            if (event.toolInstance.channel.updateFilter != channel.updateFilter) {
                ChannelState.Refreshing(event.toolInstance.channel, event.toolInstance.tool, changeOptions)
            } else {
                ChannelState.PatchDownloading(
                    event.toolInstance.channel,
                    event.toolInstance.tool,
                    changeOptions,
                    build,
                    patches
                )
            }
        }
    }
    it.state<ChannelState.PatchVerifying> {
        // Patch verification failure also falls back to the full download of the target build.
        on<VerificationFailed> {
            Downloading(channel, tool as EphemeralTool, changeOptions, build)
        }
        on<VerificationSuccessful> {
            Patching(channel, tool, changeOptions, build, patches)
        }
        on<Request.Cancel> {
            abortInstallation(this, trl("Cancelled"))
        }
        on<ToolInstanceChanged> { event ->
            ChannelState.PatchVerifying(
                event.toolInstance.channel,
                event.toolInstance.tool,
                changeOptions, build,
                patches
            )
        }
    }
    it.state<ChannelState.Patching> {
        // A failed patch application falls back to a full download, while success passes the
        // patched directory to Installing like an unpacked archive.
        on<PatchingFailed> {
            Downloading(channel, tool as EphemeralTool, changeOptions, build)
        }
        on<PatchingSuccessful> { event ->
            Installing(channel, tool as EphemeralTool, changeOptions, build, event.directory)
        }
        on<Request.Cancel> {
            abortInstallation(this, trl("Cancelled"))
        }
        on<ToolInstanceChanged> { event ->
            ChannelState.Patching(
                event.toolInstance.channel,
                event.toolInstance.tool,
                changeOptions, build,
                patches
            )
        }
    }
    // Applying a configurator always ends in Idle; on Completed the channel and tool come from the
    // event, on failure or cancel the current ones are kept.
    it.state<ChannelState.ApplyingConfigurator> {
        on<Completed> { event ->
            ChannelState.Idle(event.channel, event.tool, changeOptions)
        }
        on<Failed> {
            ChannelState.Idle(channel, tool, changeOptions)
        }
        on<Request.Cancel> {
            ChannelState.Idle(channel, tool, changeOptions)
        }
        on<ToolInstanceChanged> { event ->
            ChannelState.ApplyingConfigurator(
                event.toolInstance.channel,
                event.toolInstance.tool,
                changeOptions,
                configurator
            )
        }
    }
    // Resetting settings can only complete; no failure or cancel handler is registered.
    it.state<ChannelState.ResettingSettings> {
        on<Completed> { event ->
            ChannelState.Idle(event.channel, event.tool, changeOptions)
        }
    }
    it.state<ChannelState.Uninstalling> {
        on<Uninstalled> {
            // The Uninstalled state keeps only channel and tool; change options are not carried
            // over.
            ChannelState.Uninstalled(channel, tool)
        }
        on<Failed> {
            // Both a generic failure and an uninstall failure leave the channel in Idle unchanged.
            ChannelState.Idle(channel, tool, changeOptions)
        }
        on<UninstallFailed> {
            ChannelState.Idle(channel, tool, changeOptions)
        }
        on<ToolInstanceChanged> {
            // Tool instance changes are ignored while uninstalling.
            this
        }
    }
}.build()

/**
 * Maps an update request to the next state: a missing update leaves `state` unchanged, a full
 * build starts Downloading, and a patch set starts PatchDownloading for the installed tool.
 */
private fun updateTo(state: ChannelState, updateMethod: ToolUpdate?): ChannelState {
    // An update is refused and logged while the change options report they are not ready to apply;
    // a null update skips this check and falls through to the `null` branch below.
    return if (updateMethod != null && !state.changeOptions.isReadyToApply())  {
        Logger.warn("Request to update '${state.channel.installationDirectory}' to build=${updateMethod.build.build.id} is ignored, because tool status is ${state.changeOptions.status}")
        state
    } else {
        // Only logs whether the history has entries; it affects no transition.
        if (state.channel.history.toolBuilds.isEmpty()) {
            Logger.warn("Channel history is empty for ${state.channel.displayNameWithVersion(state.tool)}, downgrade will not be possible")
        } else {
            Logger.info("Channel history is not empty for ${state.channel.displayNameWithVersion(state.tool)}, downgrade will be possible")
        }
        when (updateMethod) {
            // No update available, so the caller's state is returned as is.
            null -> state
            is ToolUpdate.Full -> Downloading(state.channel, state.tool, state.changeOptions, updateMethod.build)
            is ToolUpdate.Patches -> PatchDownloading(
                state.channel, state.tool as InstalledTool,
                state.changeOptions,
                updateMethod.build, updateMethod.patches
            )
        }
    }
}

/**
 * Ends a failed or cancelled operation: an installed tool returns to Idle with its channel
 * disabled and the reason dropped, while a tool still being installed goes to
 * InstallationUnsuccessful carrying the reason.
 */
private fun abortInstallation(
    state: ChannelState,
    reason: LocalizableString
) = when (val tool = state.tool) {
    is InstalledTool -> Idle(
        state.channel.copy(isEnabled = false),
        tool,
        state.changeOptions
    )
    is InstallingTool -> InstallationUnsuccessful(state.channel, tool, reason)
}
