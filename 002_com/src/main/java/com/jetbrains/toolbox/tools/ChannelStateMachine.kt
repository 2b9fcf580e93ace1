/*
 * Builds the transition table for one tool channel: each ChannelState lists the ChannelEvents it
 * reacts to and returns the next state, a copy of itself with new data, or the same instance. A
 * full install or update runs Downloading, Verifying, Unpacking, Installing, then a configuring
 * state, then Refreshing back to Idle. The patch route is PatchDownloading, PatchVerifying,
 * Patching, then Installing, and it falls back to a full Downloading of the same build when a
 * patch step fails. Most in-flight states absorb ToolInstanceChanged by taking the new channel and
 * tool while keeping their build, files and directories. The private helpers updateTo and
 * abortInstallation are shared by several handlers to pick the download route and the failure
 * state.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent.*
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChannelState.*
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance
import name.kropp.kotlinx.gettext.Gettext
import org.tinylog.kotlin.Logger

/**
 * The machine starts in the given initial state; MultiQueueable is handed to the builder as the
 * multi-queueable event class, while Queueable appears only as a type parameter.
 */
@Suppress("DuplicatedCode")
fun channelStateMachine(initial: ChannelState) =
    StateMachine.Builder<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>(
        initial,
        multiQueueable = MultiQueueable::class
    ).apply {

        state<ChannelState.Initial> {
            // Detection moves only an InstalledTool on to configuration; a tool that is still an
            // InstallingTool stays in Initial until an Install request arrives.
            on<Detected> { state, event ->
                if (state.tool is InstalledTool) {
                    ConfiguringAfterInstall(state.channel, state.tool, state.changeOptions)
                } else {
                    state
                }
            }
            on<Request.Install> { state, event ->
                Downloading(state.channel, state.tool, state.changeOptions, event.build)
            }
            on<Refresh> { state, _ ->
                if (state.tool is InstalledTool) {
                    // Refresh likewise acts only for an InstalledTool, since a tool that is not
                    // yet installed has nothing on disk to re-read.
                    Refreshing(state.channel, state.tool, state.changeOptions)
                } else {
                    state
                }
            }
        }
        // Idle is the only state here that registers Downgrade, Uninstall, ResetSettings, UpdateTo
        // and UpdateToSkipped, so those requests only act when nothing else is running.
        state<Idle> {
            // Equal channel and tool keep the very same state instance; any difference starts a
            // refresh with the new data and the old changeOptions.
            on<ToolInstanceChanged> { state, event ->
                if (event.toolInstance.channel == state.channel && event.toolInstance.tool == state.tool) {
                    state
                } else {
                    Refreshing(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions)
                }
            }
            on<ToolInstanceChangeRequired> { state, event ->
                val updatedToolInstance = event.update.invoke(state.toToolInstance())
                // The event's update function gets the current channel and tool as a ToolInstance,
                // and its result replaces them in place without a refresh, unlike
                // ToolInstanceChanged.
                state.copy(updatedToolInstance.channel, updatedToolInstance.tool)
            }
            on<Refresh> { state, _ ->
                Refreshing(state.channel, state.tool, state.changeOptions)
            }
            on<ConfigurationRequired> { state, event ->
                ApplyingConfigurator(state.channel, state.tool, state.changeOptions, event.configurator)
            }
            on<ConfigurationOnClosedToolRequired> { state, event ->
                ConfigurationPending(
                    state.channel,
                    state.tool,
                    state.changeOptions,
                    event.terminator,
                    event.configurator
                )
            }

            on<Completed> { state, _ ->
                // do nothing
                state
            }

            on<Request.Update> { state, _ ->
                state.updateTo(state.changeOptions.update)
            }
            on<Request.UpdateToSkipped> { state, _ ->
                state.updateTo(state.changeOptions.skippedUpdate)
            }
            on<Request.UpdateTo> { state, event ->
                state.updateTo(ToolUpdate.Full(event.toolBuild))
            }
            on<Request.Downgrade> { state, _ ->
                val downgrade =
                    state.changeOptions.downgrade ?: return@on state // nothing to downgrade to
                // The build being left is appended to skipped, so the update filter won't offer it
                // again; for example, skipped [A] with the tool at B becomes [A, B]. The list is
                // rebuilt as a mutable copy.
                val newChannel = state.channel.copy(
                    updateFilter = state.channel.updateFilter
                    .copy(skipped = (state.channel.updateFilter.skipped + state.tool.buildNumber).toMutableList()),
                )

                // A backup entry whose buildNumber equals the target build id lets the downgrade
                // reuse a local directory instead of downloading it again.
                val backupDirectory =
                    state.channel.backupOptions.entries.firstOrNull { it.buildNumber == downgrade.build.build.id }?.directory

                if (backupDirectory != null) {
                    // BackupVerifying checks that directory first; if the check fails, it falls
                    // back to Downloading the same build.
                    BackupVerifying(
                        newChannel,
                        state.tool,
                        state.changeOptions,
                        downgrade.build,
                        backupDirectory
                    )
                } else {
                    Downloading(newChannel, state.tool, state.changeOptions, downgrade.build)
                }
            }
            on<Request.Uninstall> { state, _ ->
                Uninstalling(state.channel, state.tool, state.changeOptions)
            }
            on<Request.ResetSettings> { state, _ ->
                ResettingSettings(state.channel, state.tool, state.changeOptions)
            }
        }
        state<Refreshing> {
            // A repeated Refresh is absorbed; Refreshed replaces channel, tool and changeOptions
            // with the event's values, and DirectoryMissing turns into an uninstall with
            // finalization not skipped.
            on<Refresh> { state, _ ->
                state
            }
            on<Refreshed> { _, event ->
                Idle(event.toolInstance.channel, event.toolInstance.tool, event.changeOptions)
            }
            on<DirectoryMissing> { state, _ ->
                Uninstalling(state.channel, state.tool, state.changeOptions, skipFinalization = false)
            }
            on<ToolInstanceChanged> { state, event ->
                Refreshing(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions)
            }
        }
        state<Downloading> {
            // single() requires exactly one downloaded file; an event with zero files or with
            // several throws instead of picking one.
            on<Downloaded> { state, event ->
                Verifying(state.channel, state.tool, state.changeOptions, state.build, event.files.single())
            }
            on<Failed> { state, event ->
                state.abortInstallation(event.error)
            }
            on<Request.Cancel> { state, _ ->
                state.abortInstallation(trl("Cancelled"))
            }
            on<ToolInstanceChanged> { state, event ->
                if (event.toolInstance.channel.updateFilter != state.channel.updateFilter) {
                    // A changed update filter may no longer admit the build being fetched, so the
                    // machine leaves Downloading for Refreshing; otherwise only the channel and
                    // tool are swapped in and the target build is kept.
                    Refreshing(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions)
                } else {
                    Downloading(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions, state.build)
                }
            }
        }
        state<Verifying> {
            // The downloaded file travels on to Unpacking; a failed check or a cancel goes through
            // abortInstallation, which marks an update as not installed or a fresh install as
            // unsuccessful.
            on<VerificationSuccessful> { state, _ ->
                Unpacking(state.channel, state.tool, state.changeOptions, state.build, state.file)
            }
            on<VerificationFailed> { state, _ ->
                state.abortInstallation(trl("Verification failed"))
            }
            on<Request.Cancel> { state, _ ->
                state.abortInstallation(trl("Cancelled"))
            }
            on<ToolInstanceChanged> { state, event ->
                Verifying(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions, state.build, state.file)
            }
        }
        state<Unpacking> {
            // Only the Toolbox application itself goes to SelfUpdate with the unpacked directory;
            // every other tool id goes to Installing.
            on<Unpacked> { state, event ->
                when (state.tool.toolId) {
                    // the Toolbox app updates itself
                    WellKnownApplications.toolbox -> SelfUpdate(
                        state.channel,
                        state.tool,
                        state.changeOptions,
                        state.build,
                        event.directory
                    )

                    else -> Installing(state.channel, state.tool, state.changeOptions, state.build, event.directory)
                }
            }
            on<Failed> { state, event ->
                state.abortInstallation(event.error)
            }
            on<Request.Cancel> { state, _ ->
                state.abortInstallation(trl("Cancelled"))
            }
            on<ToolInstanceChanged> { state, event ->
                Unpacking(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions, state.build, state.file)
            }
        }
        state<BackupVerifying> {
            // On success the backup directory serves as the unpacked directory for Installing; on
            // failure the same build is downloaded instead, so a bad backup costs only a download.
            on<VerificationSuccessful> { state, _ ->
                Installing(state.channel, state.tool, state.changeOptions, state.build, state.backupDirectory)
            }
            on<VerificationFailed> { state, _ ->
                Downloading(state.channel, state.tool, state.changeOptions, state.build)
            }
            on<Request.Cancel> { state, _ ->
                state.abortInstallation(trl("Cancelled"))
            }
            on<ToolInstanceChanged> { state, event ->
                BackupVerifying(event.toolInstance.channel, event.toolInstance.tool,
                    state.changeOptions, state.build,
                    state.backupDirectory)

            }
        }
        // In Installing, Failed and UninstallFailed split by tool kind: an update becomes
        // UpdatePending, keeping the unpacked directory and a Blocked reason (Failed's error is
        // localized with the fallback catalog), while a fresh install becomes
        // InstallationUnsuccessful.
        state<Installing> {
            // History is rebuilt from the copied channel; for example, with history [X, Y, Z] and
            // build Y the first entry is dropped, giving [Y, Z], while build W gives [W, X, Y, Z].
            on<Copied> { state, event ->
                val newHistoryBuilds =
                    if (event.channel.history.toolBuilds.drop(1).firstOrNull() == state.build) {
                        event.channel.history.toolBuilds
                            .drop(1) // the new build is already the next one in history
                    } else {
                        // This branch reads the state's own history, not the event's, and keeps at
                        // most nine old entries, so the list has at most ten builds.
                        listOf(state.build) + state.channel.history.toolBuilds.take(
                            9
                        ) // Add the current item first and limit history to preferred size.
                    }

                // A backup entry whose directory equals the unpacked directory is removed; when
                // installing from a backup that directory is the backup itself, which is now the
                // live build.
                val backupOptions = run {
                    val newEntries =
                        event.channel.backupOptions.entries.filterTo(mutableSetOf()) { it.directory != state.unpackedDirectory }

                    event.channel.backupOptions.copy(
                        entries = newEntries
                    )

                }

                // A fresh install goes to ConfiguringAfterInstall; an update goes to
                // ConfiguringAfterUpdate, removes the new build id from skipped (undoing what a
                // downgrade added) and keeps the pre-update channel and tool as a ToolInstance.
                when (state.tool) {
                    is InstallingTool -> ConfiguringAfterInstall(
                        event.channel.copy(
                            backupOptions = backupOptions,
                            history = event.channel.history.copy(toolBuilds = newHistoryBuilds)
                        ), event.tool, state.changeOptions
                    )

                    is InstalledTool -> ConfiguringAfterUpdate(
                        event.channel.copy(
                            updateFilter = state.channel.updateFilter
                            .copy(skipped = (state.channel.updateFilter.skipped - state.build.build.id).toMutableList()),
                            backupOptions = backupOptions,
                            history = event.channel.history.copy(toolBuilds = newHistoryBuilds)
                        ),
                        event.tool,
                        state.changeOptions,
                        ToolInstance(state.channel, state.tool) // save old channel state
                    )
                }
            }
            on<Failed> { state, event ->
                when (state.tool) {
                    is InstalledTool -> UpdatePending(
                        state.channel,
                        state.tool,
                        state.changeOptions,
                        state.build,
                        state.unpackedDirectory,
                        UninstallResult.Blocked(event.error.localize(Gettext.Fallback))
                    )

                    is InstallingTool -> InstallationUnsuccessful(state.channel, state.tool, event.error)
                }
            }
            on<UninstallFailed> { state, event ->
                when (state.tool) {
                    is InstalledTool -> UpdatePending(
                        state.channel,
                        state.tool,
                        state.changeOptions,
                        state.build,
                        state.unpackedDirectory,
                        event.reason
                    )

                    is InstallingTool -> InstallationUnsuccessful(
                        state.channel, state.tool,
                        event.reason.toLocalizableString(state.tool.toolName)
                    )
                }
            }
            on<Request.Cancel> { state, event ->
                state.abortInstallation(trl("Cancelled"))
            }
            on<ToolInstanceChanged> { state, event ->
                state.copy(event.toolInstance.channel, event.toolInstance.tool)
            }
        }

        state<SelfUpdate> {
            // SelfUpdate reacts only to Failed, returning to Idle with the channel marked not
            // installed; no success event is registered here.
            on<Failed> { state, _ ->
                Idle(state.channel.copy(installed = false), state.tool as InstalledTool, state.changeOptions)
            }
        }

        state<ConfiguringAfterInstall> {
            // Installed, Failed and Cancel all lead to Refreshing, so the channel is re-read
            // whatever the configuration outcome; only Installed uses the event's channel and
            // tool.
            on<Installed> { state, event ->
                Refreshing(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions)
            }
            on<Failed> { state, _ ->
                Refreshing(state.channel, state.tool, state.changeOptions)
            }
            on<Request.Cancel> { state, _ ->
                Refreshing(state.channel, state.tool, state.changeOptions)
            }
            on<ToolInstanceChanged> { state, event ->
                ConfiguringAfterInstall(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions)
            }
        }
        state<ConfiguringAfterUpdate> {
            // As after install, every outcome ends in Refreshing; ToolInstanceChanged copies in
            // the new channel and tool but stays in configuration.
            on<Installed> { state, event ->
                Refreshing(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions)
            }
            on<Failed> { state, _ ->
                Refreshing(state.channel, state.tool, state.changeOptions)
            }
            on<Request.Cancel> { state, _ ->
                Refreshing(state.channel, state.tool, state.changeOptions)
            }
            on<ToolInstanceChanged> { state, event ->
                state.copy(event.toolInstance.channel, event.toolInstance.tool)
            }
        }
        state<UpdatePending> {
            // Update retries Installing from the kept directory without downloading again; Refresh
            // or ToolInstanceChanged move to RefreshingPendingUpdate, which carries build,
            // directory and reason along.
            on<Request.Update> { state, _ ->
                Installing(state.channel, state.tool, state.changeOptions, state.build, state.directory)
            }
            on<UninstallFailed> { state, event ->
                UpdatePending(state.channel, state.tool, state.changeOptions, state.build, state.directory, event.reason)
            }
            on<Failed> { state, _ ->
                Refreshing(state.channel, state.tool, state.changeOptions)
            }
            on<ToolInstanceChanged> { state, event ->
                RefreshingPendingUpdate(
                    event.toolInstance.channel,
                    event.toolInstance.tool,
                    state.changeOptions,
                    state.build,
                    state.directory,
                    state.reason
                )
            }
            on<Refresh> { state, _ ->
                RefreshingPendingUpdate(
                    state.channel,
                    state.tool,
                    state.changeOptions,
                    state.build,
                    state.directory,
                    state.reason
                )
            }
            on<Request.Cancel> { state, _ ->
                CancellingPendingUpdate(state.channel, state.tool, state.changeOptions, state.directory)
            }
        }

        state<RefreshingPendingUpdate> {
            // Completed returns to UpdatePending with the event's channel and tool, while
            // Refreshed drops the pending update and passes its directory to
            // CancellingPendingUpdate.
            on<ToolInstanceChanged> { state, event ->
                RefreshingPendingUpdate(
                    event.toolInstance.channel,
                    event.toolInstance.tool,
                    state.changeOptions,
                    state.build,
                    state.directory,
                    state.reason
                )
            }
            on<Completed> { state, event ->
                UpdatePending(event.channel, event.tool, state.changeOptions, state.build, state.directory, state.reason)
            }
            on<Refreshed> { state, event ->
                // the pending update directory has to be cleaned up first
                CancellingPendingUpdate(event.toolInstance.channel, event.toolInstance.tool, event.changeOptions, state.directory)
            }
        }

        state<CancellingPendingUpdate> {
            // A repeated cancel is absorbed; Completed, once cleanup finishes, moves on to a
            // refresh with the event's channel and tool.
            on<Completed> { state, event ->
                Refreshing(event.channel, event.tool, state.changeOptions)
            }
            on<Request.Cancel> { state, _ ->
                state
            }
        }

        state<PatchDownloading> {
            // Each patch is paired with the downloaded file at the same position; zip stops at the
            // shorter list, so three patches and two files give two pairs.
            on<Downloaded> { state, event ->
                PatchVerifying(
                    state.channel,
                    state.tool,
                    state.changeOptions,
                    state.build,
                    state.patches.patches.zip(event.files)
                )
            }
            on<Failed> { state, _ ->
                // try full download on failure
                Downloading(state.channel, state.tool, state.changeOptions, state.build)
            }
            on<Request.Cancel> { state, _ ->
                state.abortInstallation(trl("Cancelled"))
            }
            on<ToolInstanceChanged> { state, event ->
                if (event.toolInstance.channel.updateFilter != state.channel.updateFilter) {
                    // As in Downloading, a changed update filter abandons the patch download for a
                    // refresh; otherwise the patches and build are kept.
                    Refreshing(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions)
                } else {
                    PatchDownloading(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions, state.build, state.patches)
                }
            }
        }
        state<PatchVerifying> {
            // Verified patches are applied; failed verification downloads the full build instead
            // of aborting.
            on<VerificationSuccessful> { state, _ ->
                Patching(state.channel, state.tool, state.changeOptions, state.build, state.patches)
            }
            on<VerificationFailed> { state, _ ->
                // try full download on failure
                Downloading(state.channel, state.tool, state.changeOptions, state.build)
            }
            on<Request.Cancel> { state, _ ->
                state.abortInstallation(trl("Cancelled"))
            }
            on<ToolInstanceChanged> { state, event ->
                PatchVerifying(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions, state.build, state.patches)
            }
        }
        state<Patching> {
            // The directory produced by patching is installed like an unpacked full download.
            on<PatchingSuccessful> { state, event ->
                Installing(state.channel, state.tool, state.changeOptions, state.build, event.directory)
            }
            on<PatchingFailed> { state, _ ->
                // try full download on failure
                Downloading(state.channel, state.tool, state.changeOptions, state.build)
            }
            on<Request.Cancel> { state, _ ->
                state.abortInstallation(trl("Cancelled"))
            }
            on<ToolInstanceChanged> { state, event ->
                Patching(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions, state.build, state.patches)
            }
        }
        state<Uninstalling> {
            // Uninstalled carries no changeOptions; either failure returns to Idle with the
            // unchanged channel, and ToolInstanceChanged is ignored so the running uninstall keeps
            // its original data.
            on<Uninstalled> { state, _ ->
                Uninstalled(state.channel, state.tool)
            }
            on<Failed> { state, _ ->
                Idle(state.channel, state.tool, state.changeOptions)
            }
            on<UninstallFailed> { state, _ ->
                Idle(state.channel, state.tool, state.changeOptions)
            }
            on<ToolInstanceChanged> { state, _ ->
                state
            }
        }

        state<ApplyingConfigurator> {
            // Completed takes channel and tool from the event; Failed or Cancel return to Idle
            // with the data from before configuration.
            on<Completed> { state, event ->
                Idle(event.channel, event.tool, state.changeOptions)
            }
            on<Failed> { state, _ ->
                Idle(state.channel, state.tool, state.changeOptions)
            }
            on<Request.Cancel> { state, _ ->
                Idle(state.channel, state.tool, state.changeOptions)
            }
            on<ToolInstanceChanged> { state, event ->
                ApplyingConfigurator(event.toolInstance.channel, event.toolInstance.tool, state.changeOptions, state.configurator)
            }
        }
        state<ConfigurationPending> {
            // A repeated request swaps in the newer configurator but keeps the first terminator;
            // Completed then applies the stored configurator on the state's own channel and tool.
            on<ConfigurationOnClosedToolRequired> { state, event ->
                ConfigurationPending(state.channel, state.tool, state.changeOptions, state.terminator, event.configurator)
            }
            on<Completed> { state, event ->
                ApplyingConfigurator(state.channel, state.tool, state.changeOptions, state.configurator)
                }

            on<Failed> { state, _ ->
                Idle(state.channel, state.tool, state.changeOptions)
            }
            on<Request.Cancel> { state, _ ->
                Idle(state.channel, state.tool, state.changeOptions)
            }
        }

        state<ResettingSettings> {
            // Only Completed is registered, and it returns to Idle with the event's channel and
            // tool.
            on<Completed> { state, event ->
                Idle(event.channel, event.tool, state.changeOptions)
            }
        }
    }.build()

/**
 * Turns an update choice into the next state: null keeps this, Full starts a full download, and
 * Patches starts a patch download for the installed tool.
 */
private fun ChannelState.updateTo(updateMethod: ToolUpdate?): ChannelState {
    // A non-null update is refused while changeOptions is not ready to apply; a null update passes
    // this check and still reaches the history log before returning this.
    if (updateMethod != null && !changeOptions.isReadyToApply()) {
        Logger.warn("Request to update '${this.channel.installationDirectory}' to build=${updateMethod.build.build.id} is ignored, because tool status is ${this.changeOptions.status}")
        return this
    }

    // Only logs; an empty history does not change the result, it just means there will be no
    // earlier build to downgrade to.
    if (channel.history.toolBuilds.isEmpty()) {
        Logger.warn("Channel history is empty for ${channel.displayNameWithVersion(tool)}, downgrade will not be possible")
    } else {
        Logger.info("Channel history is not empty for ${channel.displayNameWithVersion(tool)}, downgrade will be possible")
    }

    return when (updateMethod) {
        null -> this
        is ToolUpdate.Full -> Downloading(channel, tool, changeOptions, updateMethod.build)
        is ToolUpdate.Patches -> PatchDownloading(channel, tool as InstalledTool, changeOptions, updateMethod.build, updateMethod.patches)
    }
}

/**
 * The reason is kept only for an InstallingTool; an InstalledTool goes back to Idle with installed
 * set to false and the reason is dropped.
 */
private fun ChannelState.abortInstallation(reason: LocalizableString): ChannelState =
    when (val tool = tool) {
        is InstalledTool -> ChannelState.Idle(channel.copy(installed = false), tool, changeOptions)
        is InstallingTool -> ChannelState.InstallationUnsuccessful(channel, tool, reason)
    }
