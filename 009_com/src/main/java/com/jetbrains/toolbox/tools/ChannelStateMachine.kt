/*
 * Builds the state machine that drives one tool channel through refresh, install (from a download
 * or a migration), update (full or patched), downgrade (from a backup or a download),
 * configuration, settings reset and uninstall. Each state block lists the events it reacts to. A
 * handler gets the current state as receiver and the event as `it`, and returns the next state;
 * returning `this` keeps the current one. Most states answer ToolInstanceChanged by taking the new
 * channel and tool while keeping their progress fields, so an outside change does not restart a
 * running operation. The private helpers updateTo and abortInstallation pick the next state based
 * on the update method and on whether the tool is already installed.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.i18n.LocalizableString
import com.jetbrains.toolbox.common.i18n.trl
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.ToolUpdate
import name.kropp.kotlinx.gettext.Gettext
import okio.Path

/**
 * Starts from the given state. The machine is typed by ChannelState, ChannelEvent and the two
 * event subtypes Queueable and MultiQueueable, which StateMachine takes as extra type arguments.
 */
internal fun channelStateMachine(initial: ChannelState): StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> = StateMachine(initial) {

    // Idle is the only state here that accepts the Update, UpdateToSkipped, Downgrade, Uninstall
    // and ResetSettings requests. A fresh Install is accepted only in Initial.
    state<ChannelState.Idle> {
        on<ChannelEvent.ToolInstanceChanged> {
            // The comparison uses ==. A ToolInstanceChanged with an equal channel and tool returns
            // the same state object and does not start a Refreshing cycle.
            if (it.toolInstance.channel == channel && it.toolInstance.tool == tool) {
                // if nothing has changed, remain in this state
                this
            } else {
                // else transition to refreshing state if either channel or tool changed
                ChannelState.Refreshing(channel = it.toolInstance.channel, tool = it.toolInstance.tool, changeOptions = changeOptions)
            }
        }

        on<ChannelEvent.Refresh> {
            // An explicit Refresh always re-reads with the current channel, tool and options, even
            // when nothing has changed.
            ChannelState.Refreshing(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
            )
        }

        on<ChannelEvent.ConfigurationRequired> {
            // The event's configurator is carried into ApplyingConfigurator. Completed, Failed and
            // Cancel all bring that state back to Idle.
            ChannelState.ApplyingConfigurator(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
                configurator = it.configurator
            )
        }

        on<ChannelEvent.Completed> {
            // A stray Completed while idle is absorbed without a transition.
            this
        }

        on<ChannelEvent.Request.Update> {
            // changeOptions.update may be null. In that case updateTo returns this, so the machine
            // stays Idle.
            updateTo(method = changeOptions.update)
        }

        on<ChannelEvent.Request.UpdateToSkipped> {
            // Same as Update, but it uses the update option for a previously skipped build. A null
            // option again leaves the state unchanged.
            updateTo(method = changeOptions.skippedUpdate)
        }

        on<ChannelEvent.Request.Downgrade> {
            // With no downgrade option the handler exits through return@on with the unchanged
            // state. This ends only the lambda, not the machine.
            val build = changeOptions.downgrade ?: return@on this
            // This local `channel` shadows the receiver's. Every state built below receives the
            // copy in which the current build number is appended to the skipped list. For example,
            // skipped [A] with tool.buildNumber B becomes [A, B].
            val channel = channel.copy(updateFilter = channel.updateFilter.copy(
                skipped = (channel.updateFilter.skipped + tool.buildNumber).toMutableList()
            ))
            // Finds the first backup entry whose buildNumber equals the target build id. Its
            // directory is used to skip the download.
            val directory: Path? = channel.backupOptions.entries.firstOrNull { it.buildNumber == build.build.build.id }?.directory
            // With no matching backup, the target build is downloaded in full. With a backup, its
            // directory is verified first, and a failed verification there still falls back to
            // Downloading.
            if (directory == null) {
                ChannelState.Downloading(
                    channel = channel,
                    tool = tool,
                    changeOptions = changeOptions,
                    build = build.build
                )
            } else {
                ChannelState.BackupVerifying(
                    channel = channel,
                    tool = tool,
                    changeOptions = changeOptions,
                    build = build.build,
                    backupDirectory = directory
                )
            }
        }

        on<ChannelEvent.Request.Uninstall> {
            // isForReinstall is left at its default here. Refreshing's DirectoryMissing path sets
            // it to false explicitly.
            ChannelState.Uninstalling(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions
            )
        }

        on<ChannelEvent.Request.ResetSettings> {
            // ResettingSettings leaves only on Completed, which returns to Idle with the event's
            // channel and tool.
            ChannelState.ResettingSettings(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions
            )
        }
    }

    // Refreshing absorbs repeated Refresh events. The read ends on Refreshed, or on
    // DirectoryMissing when the install location is gone.
    state<ChannelState.Refreshing> {
        on<ChannelEvent.Refresh> {
            this
        }
        on<ChannelEvent.Refreshed> {
            // Refreshed is the only event in this machine whose changeOptions replace the state's
            // own. Every other transition carries changeOptions forward unchanged.
            ChannelState.Idle(
                channel = it.toolInstance.channel,
                tool = it.toolInstance.tool,
                changeOptions = it.changeOptions,
            )
        }
        on<ChannelEvent.DirectoryMissing> {
            // A missing directory turns into an uninstall that is not a reinstall. When it
            // finishes, the machine lands in Uninstalled.
            ChannelState.Uninstalling(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
                isForReinstall = false
            )
        }
        on<ChannelEvent.ToolInstanceChanged> {
            // Unlike Idle, any instance change restarts Refreshing with the new values, without
            // comparing them first.
            ChannelState.Refreshing(channel = it.toolInstance.channel, tool = it.toolInstance.tool, changeOptions = changeOptions)
        }
    }

    // The when expressions below have no else branch, so the tool type here is fully covered by
    // InstallingTool and InstalledTool. Refresh and Detected are ignored while the tool is still
    // InstallingTool.
    state<ChannelState.Initial> {
        // The build to install comes from the event, not from the state.
        on<ChannelEvent.Request.Install> {
            ChannelState.Downloading(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
                build = it.build
            )
        }
        on<ChannelEvent.Refresh> {
            // only installed can be refreshed
            when (tool) {
                is InstallingTool -> this
                is InstalledTool -> ChannelState.Refreshing(
                    channel = channel,
                    tool = tool,
                    changeOptions = changeOptions
                )
            }
        }
        on<ChannelEvent.Detected> {
            // only installed can be configured
            when (tool) {
                is InstallingTool -> this
                is InstalledTool -> ChannelState.ConfiguringAfterInstall(
                    channel = channel,
                    tool = tool,
                    changeOptions = changeOptions,
                    isMigration = false
                )
            }
        }
        on<ChannelEvent.Migrate> {
            // Migration skips download, verification and unpacking and installs straight from the
            // event's directory. isMigration = true is carried on to ConfiguringAfterInstall after
            // Copied.
            ChannelState.Installing(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
                build = it.toolBuild,
                unpackedDirectory = it.directory,
                isMigration = true
            )
        }
    }

    state<ChannelState.Downloading> {
        on<ChannelEvent.Downloaded> {
            // single() throws unless the event carries exactly one file. A full download yields
            // one archive, whereas PatchDownloading pairs a list of files with its patches.
            ChannelState.Verifying(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
                build = build,
                file = it.files.single()
            )
        }
        on<ChannelEvent.Failed> {
            // For an installed tool, abortInstallation returns to Idle with isUpdating cleared.
            // For a tool still being installed it reports InstallationUnsuccessful with this
            // error.
            abortInstallation(it.error)
        }
        on<ChannelEvent.Request.Cancel> {
            abortInstallation(trl("Cancelled"))
        }
        on<ChannelEvent.ToolInstanceChanged> {
            // A changed update filter (for example, a build newly marked as skipped) abandons the
            // download and re-reads the channel. Any other change keeps downloading the same build
            // with the new instance.
            if (it.toolInstance.channel.updateFilter != channel.updateFilter) {
                ChannelState.Refreshing(
                    channel = it.toolInstance.channel,
                    tool = it.toolInstance.tool,
                    changeOptions = changeOptions,
                )
            } else {
                ChannelState.Downloading(
                    channel = it.toolInstance.channel,
                    tool = it.toolInstance.tool,
                    changeOptions = changeOptions,
                    build = build
                )
            }
        }
    }

    // Verifying checks the downloaded archive before unpacking. The file from Downloading is kept
    // through instance changes.
    state<ChannelState.Verifying> {
        on<ChannelEvent.VerificationFailed> {
            // A failed check of a fresh download aborts. BackupVerifying and PatchVerifying
            // instead fall back to a full Downloading.
            abortInstallation(trl("Verification failed"))
        }
        on<ChannelEvent.Request.Cancel> {
            abortInstallation(trl("Cancelled"))
        }
        on<ChannelEvent.VerificationSuccessful> {
            ChannelState.Unpacking(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
                build = build,
                file = file,
            )
        }
        on<ChannelEvent.ToolInstanceChanged> {
            // The cast requires the incoming tool to be an EphemeralTool; any other type throws
            // ClassCastException here. Unpacking, Installing and UpdatePending cast the same way.
            ChannelState.Verifying(
                channel = it.toolInstance.channel,
                tool = it.toolInstance.tool as EphemeralTool,
                changeOptions = changeOptions,
                build = build,
                file = file
            )
        }
    }

    state<ChannelState.Unpacking> {
        on<ChannelEvent.Failed> {
            abortInstallation(it.error)
        }
        on<ChannelEvent.Request.Cancel> {
            abortInstallation(trl("Cancelled"))
        }
        on<ChannelEvent.Unpacked> {
            // The event's unpacked directory becomes the install source. isMigration = false
            // separates this path from Initial's Migrate.
            ChannelState.Installing(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
                build = build,
                unpackedDirectory = it.directory,
                isMigration = false,
            )
        }
        on<ChannelEvent.ToolInstanceChanged> {
            ChannelState.Unpacking(
                channel = it.toolInstance.channel,
                tool = it.toolInstance.tool as EphemeralTool,
                changeOptions = changeOptions,
                build = build,
                file = file
            )
        }
    }

    // A backup that fails verification is replaced by a full download of the same build. A
    // verified backup is installed from backupDirectory directly, without unpacking.
    state<ChannelState.BackupVerifying> {
        on<ChannelEvent.VerificationFailed> {
            ChannelState.Downloading(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
                build = build
            )
        }

        on<ChannelEvent.VerificationSuccessful> {
            ChannelState.Installing(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
                build = build,
                unpackedDirectory = backupDirectory,
                isMigration = false
            )
        }

        on<ChannelEvent.Request.Cancel> {
            abortInstallation(trl("Cancelled"))
        }

        on<ChannelEvent.ToolInstanceChanged> {
            ChannelState.BackupVerifying(
                channel = it.toolInstance.channel,
                tool = it.toolInstance.tool,
                changeOptions = changeOptions,
                build = build,
                backupDirectory = backupDirectory
            )
        }
    }

    state<ChannelState.Installing> {
        on<ChannelEvent.Failed> {
            // Rebinding tool gives a smart cast in each branch. A new install fails outright,
            // while an update of an installed tool parks in UpdatePending. That keeps the unpacked
            // directory so a later Update request can retry from it.
            when (val tool = tool) {
                is InstallingTool -> ChannelState.InstallationUnsuccessful(
                    channel = channel,
                    tool = tool,
                    reason = it.error
                )
                is InstalledTool -> ChannelState.UpdatePending(
                    channel = channel,
                    tool = tool,
                    changeOptions = changeOptions,
                    build = build,
                    directory = unpackedDirectory,
                    reason = UninstallResult.Blocked(reason = it.error.localize(Gettext.Fallback))
                )
            }
        }

        on<ChannelEvent.UninstallFailed> {
            // For a new install, the uninstall reason is turned into a localizable message naming
            // the tool. For an update, the raw reason is stored in UpdatePending.
            when (val tool = tool) {
                is InstallingTool -> ChannelState.InstallationUnsuccessful(
                    channel = channel,
                    tool = tool,
                    reason = it.reason.toLocalizableString(tool.toolName)
                )
                is InstalledTool -> ChannelState.UpdatePending(
                    channel = channel,
                    tool = tool,
                    changeOptions = changeOptions,
                    build = build,
                    directory = unpackedDirectory,
                    reason = it.reason
                )
            }
        }

        on<ChannelEvent.Request.Cancel> {
            abortInstallation(trl("Cancelled"))
        }

        on<ChannelEvent.Copied> {
            // If the event history's second entry equals the installed build, the newest entry is
            // dropped (a step back). Otherwise the build is prepended to at most 9 entries of this
            // state's own history, so the list holds at most 10. For example, [B3, B2, B1]
            // installing B2 gives [B2, B1]; installing B4 gives [B4, B3, B2, B1].
            val newBuilds = buildList {
                if (it.channel.history.toolBuilds.drop(1).firstOrNull() == build) {
                    addAll(it.channel.history.toolBuilds.drop(1))
                } else {
                    add(build)
                    addAll(channel.history.toolBuilds.take(9))
                }
            }

            // Backup entries pointing at the directory just installed from are removed, so a
            // backup used for a downgrade is no longer listed as a backup.
            val options = it.channel.backupOptions
            val backupOptions = options.copy(
                entries = options.entries.filterNot { entry -> entry.directory == unpackedDirectory }.toSet()
            )

            // A fresh install resets the builds history to the one build id. An update instead
            // replaces toolBuilds and backup options, and removes the installed id from the
            // skipped list of this state's filter rather than the event's.
            when (tool) {
                is InstallingTool -> ChannelState.ConfiguringAfterInstall(
                    channel = it.channel.copy(
                        history = it.channel.history.copy(
                            builds = listOf(build.build.id) // just one build in history for new installation
                        )
                    ),
                    tool = it.tool,
                    changeOptions = changeOptions,
                    isMigration = isMigration
                )

                is InstalledTool -> ChannelState.ConfiguringAfterUpdate(
                    channel = it.channel.copy(
                        history = it.channel.history.copy(
                            toolBuilds = newBuilds
                        ),
                        backupOptions = backupOptions,
                        updateFilter = this.channel.updateFilter.copy(
                            // remove the build we skipped updating to as we installed it
                            skipped = (this.channel.updateFilter.skipped - build.build.id).toMutableList()
                        )
                    ),
                    tool = it.tool,
                    changeOptions = changeOptions
                )
            }

        }

        on<ChannelEvent.ToolInstanceChanged> {
            // copy keeps build, unpackedDirectory and isMigration. Only the channel and tool are
            // refreshed.
            copy(channel = it.toolInstance.channel, tool = it.toolInstance.tool as EphemeralTool)
        }
    }

    // ConfiguringAfterInstall always ends in Refreshing. Failure and cancel keep the state's
    // instance, while Installed takes the event's.
    state<ChannelState.ConfiguringAfterInstall> {
        on<ChannelEvent.Failed> {
            ChannelState.Refreshing(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
            )
        }

        on<ChannelEvent.Request.Cancel> {
            ChannelState.Refreshing(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
            )
        }

        on<ChannelEvent.Installed> {
            ChannelState.Refreshing(
                channel = it.toolInstance.channel,
                tool = it.toolInstance.tool,
                changeOptions = changeOptions,
            )
        }

        on<ChannelEvent.ToolInstanceChanged> {
            ChannelState.ConfiguringAfterInstall(
                channel = it.toolInstance.channel,
                tool = it.toolInstance.tool,
                changeOptions = changeOptions,
                isMigration = isMigration
            )
        }
    }

    // This has the same outcomes as ConfiguringAfterInstall, without an isMigration flag to carry.
    state<ChannelState.ConfiguringAfterUpdate> {
        on<ChannelEvent.Failed> {
            ChannelState.Refreshing(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
            )
        }

        on<ChannelEvent.Request.Cancel> {
            ChannelState.Refreshing(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
            )
        }

        on<ChannelEvent.Installed> {
            ChannelState.Refreshing(
                channel = it.toolInstance.channel,
                tool = it.toolInstance.tool,
                changeOptions = changeOptions,
            )
        }

        on<ChannelEvent.ToolInstanceChanged> {
            ChannelState.ConfiguringAfterUpdate(
                channel = it.toolInstance.channel,
                tool = it.toolInstance.tool,
                changeOptions = changeOptions
            )
        }
    }

    // UpdatePending holds an unpacked build that could not be installed. Update retries installing
    // from that directory without downloading again.
    state<ChannelState.UpdatePending> {
        on<ChannelEvent.Request.Update> {
            ChannelState.Installing(
                channel = channel, tool = tool as EphemeralTool, changeOptions = changeOptions,
                build = build, unpackedDirectory = directory, isMigration = false)
        }

        on<ChannelEvent.ToolInstanceChanged> {
            ChannelState.UpdatePending(
                channel = it.toolInstance.channel,
                tool = it.toolInstance.tool,
                changeOptions = changeOptions,
                build = build,
                directory = directory,
                reason = reason
            )
        }

        on<ChannelEvent.UninstallFailed> {
            // A further uninstall failure only replaces the stored reason, and the pending
            // directory is kept.
            ChannelState.UpdatePending(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
                build = build,
                directory = directory,
                reason = it.reason
            )
        }

        on<ChannelEvent.Failed> {
            ChannelState.Refreshing(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
            )
        }

        on<ChannelEvent.Refresh> {
            this
        }

        on<ChannelEvent.Request.Cancel> {
            // Cancel hands the directory to CancellingPendingUpdate, which leaves only on
            // Completed.
            ChannelState.CancellingPendingUpdate(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
                directory = directory
            )
        }
    }

    state<ChannelState.CancellingPendingUpdate> {
        on<ChannelEvent.Completed> {
            // The channel and tool after cancelling come from the event, then are re-read through
            // Refreshing.
            ChannelState.Refreshing(changeOptions = changeOptions, channel = it.channel, tool = it.tool)
        }
    }

    state<ChannelState.PatchDownloading> {
        on<ChannelEvent.Downloaded> {
            // zip pairs patches with downloaded files by position. If the counts differ, the extra
            // items of the longer list are dropped.
            ChannelState.PatchVerifying(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
                build = build,
                patches = patches.patches.zip(it.files)
            )
        }

        on<ChannelEvent.Failed> {
            // switch to a full update
            ChannelState.Downloading(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
                build = build
            )
        }

        on<ChannelEvent.Request.Cancel> {
            abortInstallation(trl("Cancelled"))
        }

        on<ChannelEvent.ToolInstanceChanged> {
            // This follows the same rule as Downloading: a changed update filter re-reads the
            // channel, and any other change keeps the patch download going.
            if (it.toolInstance.channel.updateFilter != channel.updateFilter) {
                ChannelState.Refreshing(
                    channel = it.toolInstance.channel,
                    tool = it.toolInstance.tool,
                    changeOptions = changeOptions,
                )
            } else {
                ChannelState.PatchDownloading(
                    channel = it.toolInstance.channel,
                    tool = it.toolInstance.tool,
                    changeOptions = changeOptions,
                    build = build,
                    patches = patches
                )
            }
        }
    }

    // A failed patch check falls back to a full download of the same target build rather than
    // aborting.
    state<ChannelState.PatchVerifying> {
        on<ChannelEvent.VerificationFailed> {
            ChannelState.Downloading(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
                build = build
            )
        }

        on<ChannelEvent.VerificationSuccessful> {
            ChannelState.Patching(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
                build = build,
                patches = patches
            )
        }

        on<ChannelEvent.Request.Cancel> {
            abortInstallation(trl("Cancelled"))
        }

        on<ChannelEvent.ToolInstanceChanged> {
            ChannelState.PatchVerifying(
                channel = it.toolInstance.channel,
                tool = it.toolInstance.tool,
                changeOptions = changeOptions,
                build = build,
                patches = patches
            )
        }
    }

    state<ChannelState.Patching> {
        // Failed patching also falls back to a full download of the same build.
        on<ChannelEvent.PatchingFailed> {
            ChannelState.Downloading(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
                build = build
            )
        }

        on<ChannelEvent.PatchingSuccessful> {
            // The patched directory is installed like an unpacked one, with isMigration = false.
            ChannelState.Installing(
                channel = channel,
                tool = tool,
                changeOptions = changeOptions,
                build = build,
                unpackedDirectory = it.directory,
                isMigration = false
            )
        }

        on<ChannelEvent.Request.Cancel> {
            abortInstallation(trl("Cancelled"))
        }

        on<ChannelEvent.ToolInstanceChanged> {
            ChannelState.Patching(
                channel = it.toolInstance.channel,
                tool = it.toolInstance.tool,
                changeOptions = changeOptions,
                build = build,
                patches = patches
            )
        }
    }

    // Completed, Failed and Cancel all return to Idle. Only Completed takes the channel and tool
    // from the event.
    state<ChannelState.ApplyingConfigurator> {
        on<ChannelEvent.Completed> {
            ChannelState.Idle(channel = it.channel, tool = it.tool, changeOptions = changeOptions)
        }

        on<ChannelEvent.Failed> {
            ChannelState.Idle(channel = channel, tool = tool, changeOptions = changeOptions)
        }

        on<ChannelEvent.Request.Cancel> {
            ChannelState.Idle(channel = channel, tool = tool, changeOptions = changeOptions)
        }

        on<ChannelEvent.ToolInstanceChanged> {
            ChannelState.ApplyingConfigurator(
                channel = it.toolInstance.channel,
                tool = it.toolInstance.tool,
                changeOptions = changeOptions,
                configurator = configurator
            )
        }
    }

    state<ChannelState.ResettingSettings> {
        on<ChannelEvent.Completed> {
            ChannelState.Idle(channel = it.channel, tool = it.tool, changeOptions = changeOptions)
        }
    }

    // Every outcome of Uninstalling leaves with the state's own instance. ToolInstanceChanged is
    // ignored until the uninstall ends.
    state<ChannelState.Uninstalling> {
        on<ChannelEvent.Uninstalled> {
            // The Uninstalled state is built without changeOptions.
            ChannelState.Uninstalled(channel = channel, tool = tool)
        }

        on<ChannelEvent.Failed> {
            ChannelState.Idle(channel = channel, tool = tool, changeOptions = changeOptions)
        }

        on<ChannelEvent.UninstallFailed> {
            // An uninstall failure returns to Idle just like a generic Failed, and the failure
            // reason is not kept.
            ChannelState.Idle(channel = channel, tool = tool, changeOptions = changeOptions)
        }

        on<ChannelEvent.ToolInstanceChanged> {
            this
        }
    }
}

/**
 * A null method leaves the state unchanged. Full downloads the given build. Patches casts the tool
 * to InstalledTool, which throws if the tool is any other type.
 */
private fun ChannelState.updateTo(method: ToolUpdate?) = when (method) {
    null -> this
    is ToolUpdate.Full -> ChannelState.Downloading(channel, tool, changeOptions, method.build)
    is ToolUpdate.Patches -> ChannelState.PatchDownloading(channel, tool as InstalledTool, changeOptions, method.build, method.patches)
}

/**
 * The reason is used only for a tool still being installed. An installed tool returns to Idle with
 * isUpdating set to false on a copied channel, keeping its changeOptions.
 */
private fun ChannelState.abortInstallation(reason: LocalizableString) = when (val tool = tool) {
    is InstalledTool -> ChannelState.Idle(channel = channel.copy(isUpdating = false), tool = tool, changeOptions = changeOptions)
    is InstallingTool -> ChannelState.InstallationUnsuccessful(channel = channel, tool = tool, reason = reason)
}
