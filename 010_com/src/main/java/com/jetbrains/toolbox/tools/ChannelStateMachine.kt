/*
 * Builds the transition table for one tool channel's lifecycle: install, full or patch-based
 * update, downgrade from a backup or a new download, uninstall, settings reset, configurators and
 * pending updates that could not be applied yet. channelStateMachine gives StateMachine.build an
 * initial state and the MultiQueueable event class, then registers handlers for each ChannelState
 * subtype. Each handler maps an incoming ChannelEvent to the next state, with the current state as
 * receiver and the event as it. Update requests go through updateTo, and cancellation and several
 * install-pipeline failures go through abortInstallation. Most busy states answer
 * ToolInstanceChanged by rebuilding themselves with the new channel and tool, so in-flight build,
 * file and directory data is kept.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.i18n.LocalizableString
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance

import name.kropp.kotlinx.gettext.Gettext

import org.tinylog.kotlin.Logger

/**
 * The last two type arguments name the ChannelEvent kinds that StateMachine treats as queueable.
 * The MultiQueueable class is also passed as a class object, because a generic type argument alone
 * is not available at runtime.
 */
fun channelStateMachine(
    initial: ChannelState
): StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> =
    StateMachine.build(initial, ChannelEvent.MultiQueueable::class)
    {
        // Idle accepts the requests to uninstall, reset settings, downgrade and update, as well as
        // configurator, refresh and instance-change events.
        state<ChannelState.Idle> {
            on<ChannelEvent.Request.Uninstall> {
                ChannelState.Uninstalling(
                    channel,
                    tool,
                    changeOptions
                )
            }
            on<ChannelEvent.Request.ResetSettings> {
                ChannelState.ResettingSettings(
                    channel,
                    tool,
                    changeOptions
                )
            }
            on<ChannelEvent.Request.Downgrade> {
                // Without downgrade information in changeOptions, the request is ignored and the
                // Idle state is returned unchanged.
                val downgrade = changeOptions.downgrade
                if (downgrade != null) {
                    // The build being left is appended to the skipped list of a copied channel.
                    // For example, skipped [] with current build number N becomes [N]. Only the
                    // new state carries this copy.
                    val newChannel = channel.copy(
                        updateFilter = channel.updateFilter.copy(
                            skipped = (channel.updateFilter.skipped + tool.buildNumber).toMutableList()
                        )
                    )
                    // A backup is reused when an entry's buildNumber equals the downgrade target's
                    // build id. The first match wins, and no match yields null.
                    val backupDirectory =
                        channel.backupOptions.entries.find { entry -> entry.buildNumber == downgrade.build.build.id }?.directory
                    if (backupDirectory != null) {
                        ChannelState.BackupVerifying(
                            newChannel,
                            tool,
                            changeOptions,
                            downgrade.build,
                            backupDirectory
                        )
                    } else {
                        // No matching backup, so the target build is downloaded like any update.
                        ChannelState.Downloading(
                            newChannel,
                            tool,
                            changeOptions,
                            downgrade.build
                        )
                    }
                } else {
                    this
                }
            }
            on<ChannelEvent.Request.Update> {
                // Delegates to updateTo, which ignores the request unless changeOptions is ready
                // to apply, and picks a full or patch download from the ToolUpdate subtype.
                updateTo(
                    changeOptions.update
                )
            }
            on<ChannelEvent.Request.UpdateToSkipped> {
                // Same path, but for the update that was previously skipped.
                updateTo(
                    changeOptions.skippedUpdate
                )
            }
            on<ChannelEvent.Request.UpdateTo> { updateTo(ToolUpdate.Full(it.toolBuild)) }
            on<ChannelEvent.ConfigurationRequired> {
                ChannelState.ApplyingConfigurator(channel, tool, changeOptions, it.configurator)
            }
            on<ChannelEvent.ToolInstanceChanged> {
                // Equal channel and tool keep the state as is. Any difference starts a refresh
                // with the new instance and carries over the current changeOptions.
                if (it.toolInstance.channel == channel && it.toolInstance.tool == tool) {
                    this
                } else {
                    ChannelState.Refreshing(it.toolInstance.channel, it.toolInstance.tool, changeOptions)
                }
            }
            on<ChannelEvent.Refresh> { ChannelState.Refreshing(channel, tool, changeOptions) }
            on<ChannelEvent.Completed> { this }
        }

        // Refreshing waits for Refreshed, which supplies new changeOptions along with the
        // instance. A repeated Refresh is absorbed.
        state<ChannelState.Refreshing> {
            on<ChannelEvent.Refreshed> {
                ChannelState.Idle(
                    it.toolInstance.channel,
                    it.toolInstance.tool,
                    it.changeOptions
                )
            }
            on<ChannelEvent.Refresh> { this }
            on<ChannelEvent.DirectoryMissing> {
                // The installation directory is gone, so the channel is uninstalled. The extra
                // false argument differs from the Idle uninstall request, which relies on the
                // constructor default.
                ChannelState.Uninstalling(
                    channel,
                    tool,
                    changeOptions,
                    false
                )
            }
            on<ChannelEvent.ToolInstanceChanged> {
                ChannelState.Refreshing(it.toolInstance.channel, it.toolInstance.tool, changeOptions)
            }
        }

        // Initial only advances on Refresh and Detected when the tool is an InstalledTool;
        // otherwise the same state is returned.
        state<ChannelState.Initial> {
            on<ChannelEvent.Request.Install> {
                ChannelState.Downloading(
                    channel,
                    tool,
                    changeOptions,
                    it.build
                )
            }
            on<ChannelEvent.Refresh> {
                if (tool is InstalledTool) {
                    ChannelState.Refreshing(
                        channel,
                        tool,
                        changeOptions
                    )
                } else {
                    this
                }
            }
            on<ChannelEvent.Detected> {
                // A detected installed tool goes straight to post-install configuration, without
                // any download.
                if (tool is InstalledTool) {
                    ChannelState.ConfiguringAfterInstall(
                        channel,
                        tool,
                        changeOptions
                    )
                } else {
                    this
                }
            }
        }

        state<ChannelState.Downloading> {
            on<ChannelEvent.Downloaded> {
                // single() requires exactly one downloaded file for a full build, and throws if
                // the list is empty or has more than one entry.
                ChannelState.Verifying(channel, tool, changeOptions, build, it.files.single())
            }
            on<ChannelEvent.Failed> { abortInstallation(it.error) }
            on<ChannelEvent.Request.Cancel> { abortInstallation(trl("Cancelled")) }
            on<ChannelEvent.ToolInstanceChanged> {
                // A changed update filter abandons the download and refreshes the channel.
                // Otherwise the download of the same build continues with the new instance.
                if (it.toolInstance.channel.updateFilter != channel.updateFilter) {
                    ChannelState.Refreshing(it.toolInstance.channel, it.toolInstance.tool, changeOptions)
                } else {
                    ChannelState.Downloading(
                        it.toolInstance.channel,
                        it.toolInstance.tool,
                        changeOptions,
                        build
                    )
                }
            }
        }

        state<ChannelState.Verifying> {
            on<ChannelEvent.VerificationFailed> { abortInstallation(trl("Verification failed")) }
            on<ChannelEvent.Request.Cancel> { abortInstallation(trl("Cancelled")) }
            on<ChannelEvent.VerificationSuccessful> {
                ChannelState.Unpacking(
                    channel,
                    tool,
                    changeOptions,
                    build,
                    file
                )
            }
            on<ChannelEvent.ToolInstanceChanged> {
                ChannelState.Verifying(
                    it.toolInstance.channel,
                    it.toolInstance.tool as EphemeralTool,
                    changeOptions,
                    build,
                    file
                )
            }
        }

        state<ChannelState.Unpacking> {
            on<ChannelEvent.Failed> { abortInstallation(it.error) }
            on<ChannelEvent.Request.Cancel> { abortInstallation(trl("Cancelled")) }
            on<ChannelEvent.Unpacked> {
                // Unpacking the Toolbox application itself leads to SelfUpdate instead of the
                // normal Installing path.
                if (tool.toolId == WellKnownApplications.toolbox) {
                    ChannelState.SelfUpdate(
                        channel,
                        tool,
                        changeOptions,
                        build,
                        it.directory
                    )
                } else {
                    ChannelState.Installing(
                        channel,
                        tool,
                        changeOptions,
                        build,
                        it.directory
                    )
                }
            }
            on<ChannelEvent.ToolInstanceChanged> {
                ChannelState.Unpacking(
                    it.toolInstance.channel,
                    it.toolInstance.tool as EphemeralTool,
                    changeOptions,
                    build,
                    file
                )
            }
        }

        state<ChannelState.BackupVerifying> {
            // A failed backup check is not fatal: the same build is downloaded instead.
            on<ChannelEvent.VerificationFailed> {
                ChannelState.Downloading(
                    channel,
                    tool,
                    changeOptions,
                    build
                )
            }
            on<ChannelEvent.VerificationSuccessful> {
                // The verified backup directory is installed directly, taking the place of an
                // unpacked directory.
                ChannelState.Installing(
                    channel,
                    tool,
                    changeOptions,
                    build,
                    backupDirectory
                )
            }
            on<ChannelEvent.Request.Cancel> { abortInstallation(trl("Cancelled")) }
            on<ChannelEvent.ToolInstanceChanged> {
                ChannelState.BackupVerifying(
                    it.toolInstance.channel,
                    it.toolInstance.tool,
                    changeOptions,
                    build,
                    backupDirectory
                )
            }
        }

        state<ChannelState.Installing> {
            on<ChannelEvent.Failed> {
                // A failed install over an already installed tool keeps the new build and unpacked
                // directory as a pending update. The error, localized with Gettext.fallback, is
                // wrapped in UninstallResult.Blocked. A first installation fails outright.
                when (tool) {
                    is InstalledTool -> {
                        ChannelState.UpdatePending(
                            channel,
                            tool,
                            changeOptions,
                            build,
                            unpackedDirectory,
                            UninstallResult.Blocked(it.error.localize(Gettext.fallback))
                        )
                    }

                    is InstallingTool -> {
                        ChannelState.InstallationUnsuccessful(channel, tool, it.error)
                    }
                }
            }
            on<ChannelEvent.UninstallFailed> {
                // The same split applies when removing the old version fails. An installed tool
                // keeps the given reason as a pending update, and a first install turns the reason
                // into a message that uses the tool name.
                when (tool) {
                    is InstalledTool -> {
                        ChannelState.UpdatePending(
                            channel,
                            tool,
                            changeOptions,
                            build,
                            unpackedDirectory,
                            it.reason
                        )
                    }

                    is InstallingTool -> {
                        ChannelState.InstallationUnsuccessful(
                            channel,
                            tool,
                            it.reason.toLocalizableString(tool.toolName)
                        )
                    }
                }
            }
            on<ChannelEvent.Request.Cancel> {
                abortInstallation(trl("Cancelled"))
            }
            on<ChannelEvent.Copied> {
                // Returning to the previous build drops the newest history entry;
                // otherwise the installed build is pushed and at most ten entries are kept.
                val newHistoryBuilds = if (it.channel.history.toolBuilds.drop(1).firstOrNull()
                        ?.equals(build) == true
                ) {
                    it.channel.history.toolBuilds.drop(1)
                } else {
                    // Example: history [B5, B4, B3] with build B4 yields [B4, B3]. With build B6
                    // it yields [B6, B5, B4, B3]. Once ten entries are present, take(9) drops the
                    // oldest.
                    listOf(build) + channel.history.toolBuilds.take(9)
                }
                // Backup entries whose directory is the one just installed are removed. For
                // example, when BackupVerifying passed its backup directory as unpackedDirectory,
                // that entry disappears from the set.
                val backupOptions = it.channel.backupOptions.copy(
                    entries = it.channel.backupOptions.entries
                        .filterNot { it.directory == unpackedDirectory }.toSet()
                )
                when (tool) {
                    is InstallingTool -> {
                        // A first install moves on to configuration, with the copied channel's
                        // history and backups updated and the tool taken from the Copied event.
                        ChannelState.ConfiguringAfterInstall(
                            channel = it.channel.copy(
                                history = it.channel.history.copy(
                                    toolBuilds = newHistoryBuilds
                                ), backupOptions = backupOptions
                            ), tool = it.tool, changeOptions = changeOptions
                        )
                    }

                    is InstalledTool -> {
                        // After an update, the installed build's id is removed from skipped.
                        // currentTool keeps the channel and tool this state held before the copy.
                        ChannelState.ConfiguringAfterUpdate(
                            channel = it.channel.copy(
                                updateFilter = channel.updateFilter.copy(
                                    skipped = (channel.updateFilter.skipped - build.build.id).toMutableList()
                                ),
                                history = it.channel.history.copy(toolBuilds = newHistoryBuilds),
                                backupOptions = backupOptions
                            ),
                            tool = it.tool,
                            changeOptions = changeOptions,
                            currentTool = ToolInstance(channel, tool)
                        )
                    }
                }
            }
            on<ChannelEvent.ToolInstanceChanged> {
                // Only channel and tool are replaced; build and unpackedDirectory stay, so the
                // installation continues.
                copy(channel = it.toolInstance.channel, tool = it.toolInstance.tool)
            }
        }

        state<ChannelState.SelfUpdate> {
            // Self-update only reacts to Failed and returns to Idle. The cast requires the tool to
            // be an InstalledTool.
            on<ChannelEvent.Failed> { ChannelState.Idle(channel, tool as InstalledTool, changeOptions) }
        }

        state<ChannelState.ConfiguringAfterInstall> {
            // Installed, Failed and Cancel all end in Refreshing; only Installed supplies a new
            // channel and tool.
            on<ChannelEvent.Installed> {
                ChannelState.Refreshing(
                    it.toolInstance.channel,
                    it.toolInstance.tool,
                    changeOptions
                )
            }
            on<ChannelEvent.Failed> { ChannelState.Refreshing(channel, tool, changeOptions) }
            on<ChannelEvent.Request.Cancel> { ChannelState.Refreshing(channel, tool, changeOptions) }
            on<ChannelEvent.ToolInstanceChanged> {
                copy(
                    channel = it.toolInstance.channel,
                    tool = it.toolInstance.tool
                )
            }
        }

        state<ChannelState.ConfiguringAfterUpdate> {
            on<ChannelEvent.Installed> {
                ChannelState.Refreshing(
                    it.toolInstance.channel,
                    it.toolInstance.tool,
                    changeOptions
                )
            }
            on<ChannelEvent.Failed> { ChannelState.Refreshing(channel, tool, changeOptions) }
            on<ChannelEvent.Request.Cancel> { ChannelState.Refreshing(channel, tool, changeOptions) }
            on<ChannelEvent.ToolInstanceChanged> {
                // toToolInstance runs on the receiver before copy is applied, so currentTool is
                // taken from the state as it was before this event.
                copy(
                    channel = it.toolInstance.channel,
                    tool = it.toolInstance.tool,
                    currentTool = toToolInstance()
                )
            }
        }

        state<ChannelState.UpdatePending> {
            on<ChannelEvent.Request.Update> {
                // UpdatePending holds an unpacked build that could not be installed yet, together
                // with the reason. A new Update request retries Installing with the same build and
                // directory.
                ChannelState.Installing(channel, tool, changeOptions, build, directory)
            }
            on<ChannelEvent.ToolInstanceChanged> {
                ChannelState.RefreshingPendingUpdate(
                    it.toolInstance.channel,
                    it.toolInstance.tool,
                    changeOptions,
                    build,
                    directory,
                    reason
                )
            }
            on<ChannelEvent.UninstallFailed> {
                // A repeated uninstall failure only replaces the stored reason.
                ChannelState.UpdatePending(
                    channel,
                    tool,
                    changeOptions,
                    build,
                    directory,
                    reason = it.reason
                )
            }
            on<ChannelEvent.Failed> {
                // A general failure abandons the pending update and refreshes the channel.
                ChannelState.Refreshing(channel, tool, changeOptions)
            }
            on<ChannelEvent.Refresh> {
                ChannelState.RefreshingPendingUpdate(
                    channel,
                    tool,
                    changeOptions,
                    build,
                    directory,
                    reason
                )
            }
            on<ChannelEvent.Request.Cancel> {
                // Cancellation passes on only the directory; build and reason are dropped.
                ChannelState.CancellingPendingUpdate(channel, tool, changeOptions, directory)
            }
        }

        // Completed restores UpdatePending with the event's channel and tool and the kept build,
        // directory and reason, whereas Refreshed switches to cancelling the pending update.
        state<ChannelState.RefreshingPendingUpdate> {
            on<ChannelEvent.ToolInstanceChanged> {
                ChannelState.RefreshingPendingUpdate(
                    it.toolInstance.channel,
                    it.toolInstance.tool,
                    changeOptions,
                    build,
                    directory,
                    reason
                )
            }

            on<ChannelEvent.Completed> {
                ChannelState.UpdatePending(
                    it.channel,
                    it.tool,
                    changeOptions,
                    build,
                    directory,
                    reason
                )
            }
            on<ChannelEvent.Refreshed> {
                ChannelState.CancellingPendingUpdate(
                    it.toolInstance.channel,
                    it.toolInstance.tool,
                    it.changeOptions,
                    directory
                )
            }
        }

        state<ChannelState.CancellingPendingUpdate> {
            // Completion refreshes the channel with the event's data. A further Cancel while
            // cancelling is absorbed.
            on<ChannelEvent.Completed> {
                ChannelState.Refreshing(
                    it.channel,
                    it.tool,
                    changeOptions
                )
            }
            on<ChannelEvent.Request.Cancel> { this }
        }

        state<ChannelState.PatchDownloading> {
            on<ChannelEvent.Downloaded> {
                // zip pairs each patch with its downloaded file by position and stops at the
                // shorter list. For example, three patches and two files give two pairs.
                ChannelState.PatchVerifying(
                    channel,
                    tool,
                    changeOptions,
                    build,
                    patches.patches.zip(it.files)
                )
            }
            on<ChannelEvent.Failed> {
                // A failed patch download falls back to a full download of the same build. The
                // cast requires an EphemeralTool.
                ChannelState.Downloading(
                    channel,
                    tool as EphemeralTool,
                    changeOptions,
                    build
                )
            }
            on<ChannelEvent.Request.Cancel> { abortInstallation(trl("Cancelled")) }
            on<ChannelEvent.ToolInstanceChanged> {
                // As with full downloads, a changed update filter drops the patch download in
                // favor of a refresh.
                if (it.toolInstance.channel.updateFilter != channel.updateFilter) {
                    ChannelState.Refreshing(it.toolInstance.channel, it.toolInstance.tool, changeOptions)
                } else {
                    ChannelState.PatchDownloading(
                        it.toolInstance.channel,
                        it.toolInstance.tool,
                        changeOptions,
                        build,
                        patches
                    )
                }
            }
        }

        state<ChannelState.PatchVerifying> {
            // Failed patch verification also falls back to a full download of the same build.
            on<ChannelEvent.VerificationFailed> {
                ChannelState.Downloading(
                    channel,
                    tool as EphemeralTool,
                    changeOptions,
                    build
                )
            }
            on<ChannelEvent.VerificationSuccessful> {
                ChannelState.Patching(
                    channel,
                    tool,
                    changeOptions,
                    build,
                    patches
                )
            }
            on<ChannelEvent.Request.Cancel> { abortInstallation(trl("Cancelled")) }
            on<ChannelEvent.ToolInstanceChanged> {
                ChannelState.PatchVerifying(
                    it.toolInstance.channel,
                    it.toolInstance.tool,
                    changeOptions,
                    build,
                    patches
                )
            }
        }

        state<ChannelState.Patching> {
            // A failed patch application falls back to a full download. Success goes straight to
            // Installing with the patched directory, without Unpacking.
            on<ChannelEvent.PatchingFailed> {
                ChannelState.Downloading(
                    channel,
                    tool as EphemeralTool,
                    changeOptions,
                    build
                )
            }
            on<ChannelEvent.PatchingSuccessful> {
                ChannelState.Installing(
                    channel,
                    tool as EphemeralTool,
                    changeOptions,
                    build,
                    it.directory
                )
            }
            on<ChannelEvent.Request.Cancel> { abortInstallation(trl("Cancelled")) }
            on<ChannelEvent.ToolInstanceChanged> {
                ChannelState.Patching(
                    it.toolInstance.channel,
                    it.toolInstance.tool,
                    changeOptions,
                    build,
                    patches
                )
            }
        }

        state<ChannelState.ApplyingConfigurator> {
            // Only Completed takes channel and tool from the event; failure and cancellation
            // return to Idle with the state's own data.
            on<ChannelEvent.Completed> {
                ChannelState.Idle(
                    it.channel,
                    it.tool,
                    changeOptions
                )
            }

            on<ChannelEvent.Failed> {
                ChannelState.Idle(
                    channel,
                    tool,
                    changeOptions
                )
            }
            on<ChannelEvent.Request.Cancel> {
                ChannelState.Idle(
                    channel,
                    tool,
                    changeOptions
                )
            }
            on<ChannelEvent.ToolInstanceChanged> {
                ChannelState.ApplyingConfigurator(
                    it.toolInstance.channel,
                    it.toolInstance.tool,
                    changeOptions,
                    configurator
                )
            }
        }

        state<ChannelState.ResettingSettings> {
            // Only Completed is handled here, and it rebuilds Idle from the event's channel and
            // tool.
            on<ChannelEvent.Completed> {
                ChannelState.Idle(
                    it.channel,
                    it.tool,
                    changeOptions
                )
            }
        }

        state<ChannelState.Uninstalling> {
            // The resulting Uninstalled state carries no changeOptions. Failed and UninstallFailed
            // both return to Idle unchanged, and instance changes are ignored while uninstalling.
            on<ChannelEvent.Uninstalled> {
                ChannelState.Uninstalled(
                    channel,
                    tool
                )
            }
            on<ChannelEvent.Failed> {
                ChannelState.Idle(
                    channel,
                    tool,
                    changeOptions
                )
            }
            on<ChannelEvent.UninstallFailed> {
                ChannelState.Idle(
                    channel,
                    tool,
                    changeOptions
                )
            }
            on<ChannelEvent.ToolInstanceChanged> { this }
        }
    }

/**
 * Turns an update choice into the next state. A non-null update is ignored with a warning unless
 * changeOptions.isReadyToApply(); Full starts a download, Patches starts a patch download, and
 * null keeps the state.
 */
private fun ChannelState.updateTo(updateMethod: ToolUpdate?): ChannelState {
    return when {
        updateMethod != null && !changeOptions.isReadyToApply() -> {
            Logger.warn("Request to update '${channel.installationDirectory}' to build=${updateMethod.build.build.id} is ignored, because tool status is ${this.changeOptions.status}")
            this
        }

        else -> {
            // History only affects logging here: an empty list logs a warning, otherwise an info
            // line is logged. A null updateMethod also reaches this logging before the state is
            // returned unchanged.
            if (channel.history.toolBuilds.isEmpty()) {
                Logger.warn("Channel history is empty for ${channel.displayNameWithVersion(tool)}, downgrade will not be possible")
            } else {
                Logger.info("Channel history is not empty for ${channel.displayNameWithVersion(tool)}, downgrade will be possible")
            }
            when (updateMethod) {
                is ToolUpdate.Full -> {
                    ChannelState.Downloading(
                        channel = channel,
                        tool = tool,
                        changeOptions = changeOptions,
                        build = updateMethod.build
                    )
                }

                is ToolUpdate.Patches -> {
                    // Patch updates require the tool to be an InstalledTool; any other type makes
                    // the cast throw.
                    ChannelState.PatchDownloading(
                        channel = channel,
                        tool = tool as InstalledTool,
                        changeOptions = changeOptions,
                        build = updateMethod.build,
                        patches = updateMethod.patches
                    )
                }

                null -> this
            }
        }
    }
}

// An already installed tool falls back to idle; a fresh installation is reported as unsuccessful.
private fun ChannelState.abortInstallation(reason: LocalizableString): ChannelState {
    return when (tool) {
        is InstalledTool -> {
            // isDetected is cleared on a copy of the channel, while tool and changeOptions are
            // kept.
            ChannelState.Idle(
                channel = channel.copy(
                    isDetected = false
                ), tool = tool, changeOptions = changeOptions
            )
        }
        is InstallingTool -> {
            // The localized reason, for example the Cancelled text, is stored in the unsuccessful
            // state.
            ChannelState.InstallationUnsuccessful(channel, tool, reason)
        }
    }
}
