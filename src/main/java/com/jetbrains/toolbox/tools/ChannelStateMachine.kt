/*
 * Drives one tool channel through its lifecycle as an event-driven state machine: each state block
 * maps an incoming channel event to the next immutable state, which usually carries the channel,
 * tool and changeOptions forward. Installs and updates run from Downloading or PatchDownloading
 * through verifying, unpacking or patching into Installing, then through configuring into
 * Refreshing and back to Idle. Idle is the hub where update, downgrade, uninstall, reset and
 * configuration requests start, and updateTo picks among checking, full download and patch
 * download. Failures and cancels go through abortInstallation into UpdateFailed or
 * InstallationUnsuccessful, while broken patches or backups fall back to a full download. Most
 * states answer ToolInstanceChanged by swapping in the new channel and tool while keeping their
 * progress.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent.Abandon
import com.jetbrains.toolbox.tools.model.ChannelEvent.Completed
import com.jetbrains.toolbox.tools.model.ChannelEvent.ConfigurationOnClosedToolRequired
import com.jetbrains.toolbox.tools.model.ChannelEvent.ConfigurationRequired
import com.jetbrains.toolbox.tools.model.ChannelEvent.ContinueConfiguring
import com.jetbrains.toolbox.tools.model.ChannelEvent.Copied
import com.jetbrains.toolbox.tools.model.ChannelEvent.Detected
import com.jetbrains.toolbox.tools.model.ChannelEvent.DirectoryMissing
import com.jetbrains.toolbox.tools.model.ChannelEvent.Downloaded
import com.jetbrains.toolbox.tools.model.ChannelEvent.Failed
import com.jetbrains.toolbox.tools.model.ChannelEvent.InstallFailed
import com.jetbrains.toolbox.tools.model.ChannelEvent.Installed
import com.jetbrains.toolbox.tools.model.ChannelEvent.PatchingFailed
import com.jetbrains.toolbox.tools.model.ChannelEvent.PatchingSuccessful
import com.jetbrains.toolbox.tools.model.ChannelEvent.Preinstalled
import com.jetbrains.toolbox.tools.model.ChannelEvent.Recovery
import com.jetbrains.toolbox.tools.model.ChannelEvent.Refresh
import com.jetbrains.toolbox.tools.model.ChannelEvent.Refreshed
import com.jetbrains.toolbox.tools.model.ChannelEvent.Request
import com.jetbrains.toolbox.tools.model.ChannelEvent.RestartStateChanged
import com.jetbrains.toolbox.tools.model.ChannelEvent.ResumeInstallation
import com.jetbrains.toolbox.tools.model.ChannelEvent.ToolInstanceChangeRequired
import com.jetbrains.toolbox.tools.model.ChannelEvent.ToolInstanceChanged
import com.jetbrains.toolbox.tools.model.ChannelEvent.UninstallFailed
import com.jetbrains.toolbox.tools.model.ChannelEvent.Unpacked
import com.jetbrains.toolbox.tools.model.ChannelEvent.UpdatePostponed
import com.jetbrains.toolbox.tools.model.ChannelEvent.VerificationFailed
import com.jetbrains.toolbox.tools.model.ChannelEvent.VerificationSuccessful
import com.jetbrains.toolbox.tools.model.ChannelEvent.WaitForUserAction
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChannelState.Abandoned
import com.jetbrains.toolbox.tools.model.ChannelState.ApplyingConfigurator
import com.jetbrains.toolbox.tools.model.ChannelState.BackupVerifying
import com.jetbrains.toolbox.tools.model.ChannelState.CancellingPendingUpdate
import com.jetbrains.toolbox.tools.model.ChannelState.CheckingForUpdates
import com.jetbrains.toolbox.tools.model.ChannelState.ConfigurationPending
import com.jetbrains.toolbox.tools.model.ChannelState.ConfiguringAfterInstall
import com.jetbrains.toolbox.tools.model.ChannelState.ConfiguringAfterUpdate
import com.jetbrains.toolbox.tools.model.ChannelState.Downloading
import com.jetbrains.toolbox.tools.model.ChannelState.Idle
import com.jetbrains.toolbox.tools.model.ChannelState.InstallationUnsuccessful
import com.jetbrains.toolbox.tools.model.ChannelState.Installing
import com.jetbrains.toolbox.tools.model.ChannelState.PatchDownloading
import com.jetbrains.toolbox.tools.model.ChannelState.PatchVerifying
import com.jetbrains.toolbox.tools.model.ChannelState.Patching
import com.jetbrains.toolbox.tools.model.ChannelState.Preinstalling
import com.jetbrains.toolbox.tools.model.ChannelState.Recovering
import com.jetbrains.toolbox.tools.model.ChannelState.Refreshing
import com.jetbrains.toolbox.tools.model.ChannelState.RefreshingPendingSelfUpdate
import com.jetbrains.toolbox.tools.model.ChannelState.RefreshingPendingToolUpdate
import com.jetbrains.toolbox.tools.model.ChannelState.ResettingSettings
import com.jetbrains.toolbox.tools.model.ChannelState.SelfUpdate
import com.jetbrains.toolbox.tools.model.ChannelState.SelfUpdatePending
import com.jetbrains.toolbox.tools.model.ChannelState.SupportRestart
import com.jetbrains.toolbox.tools.model.ChannelState.Uninstalling
import com.jetbrains.toolbox.tools.model.ChannelState.Unpacking
import com.jetbrains.toolbox.tools.model.ChannelState.UpdateFailed
import com.jetbrains.toolbox.tools.model.ChannelState.UpdatePending
import com.jetbrains.toolbox.tools.model.ChannelState.Verifying
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance

import org.tinylog.kotlin.Logger

/**
 * Each state<T> block registers handlers that apply while the current state is a T. A handler gets
 * the event as its parameter and the current state as its receiver, and the value it returns is
 * the next state, so returning the receiver keeps the state as it is. Handlers only build new
 * state values; the downloads, checks and file work happen elsewhere and report back as the events
 * matched here.
 */
fun channelStateMachine(initial: State): StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> =
    StateMachine.build(initial, ChannelEvent.MultiQueueable::class) {
        // State before a first installation: a Request.Install starts a full download with the
        // request's channel, tool, options and build, and the state's own fields are not used.
        state<State.PrepareInstallation> {
            on<Request.Install> { action -> val provDownload = this;
                ChannelState.Downloading(action.channel, action.tool, action.changeOptions, action.build)
            }
            // Moved from 280's copy: a command-line tool is installed by its own installer.
            on<Request.InstallExternally> { action ->
                ChannelState.InstallingExternally(action.channel, action.tool, com.jetbrains.toolbox.tools.model.ChangeOptions.noChanges, action.build)
            }
            on<Failed> { event -> val provDownload = this;
                // A failure keeps only the tool and the event's error, so the failed state has no
                // channel.
                State.PrepareInstallationFailed(provDownload.tool, event.error)
            }
        }
        // Same install and failure handling as PrepareInstallation, but with no InstallExternally
        // branch.
        state<State.PrepareInstallationWithoutFeed> {
            on<Request.Install> { action -> val state = this;
                ChannelState.Downloading(action.channel, action.tool, action.changeOptions, action.build)
            }
            on<Failed> { event -> val state = this;
                State.PrepareInstallationFailed(state.tool, event.error)
            }
        }
        // Idle is the resting state of an installed channel and the only state that accepts
        // update, downgrade, uninstall, reset and configuration requests.
        state<Idle> {
            on<ToolInstanceChanged> { newToolInstance -> val idle = this;
                // If channel and tool both equal the current ones, the same Idle object comes back
                // and nothing moves; otherwise a refresh starts for the new instance. It keeps the
                // current changeOptions until Refreshed brings new ones.
                if (newToolInstance.toolInstance.channel == idle.channel && newToolInstance.toolInstance.tool == idle.tool)
                    idle
                else
                    Refreshing(
                        channel = newToolInstance.toolInstance.channel,
                        tool = newToolInstance.toolInstance.tool,
                        changeOptions = idle.changeOptions
                    )
            }
            on<ToolInstanceChangeRequired> { transform -> val idle = this;
                // The event's transform is applied to the current instance and only its channel
                // and tool are copied back, so the channel stays Idle with no refresh, unlike
                // ToolInstanceChanged.
                transform.update(idle.toToolInstance()).let { updatedTool ->
                    idle.copy(
                        channel = updatedTool.channel,
                        tool = updatedTool.tool
                    )
                }
            }
            on<Refresh> { _ -> val idle = this;
                // Refreshing is built from the current channel, tool and changeOptions and leaves
                // its requestNumber at the default.
                Refreshing(idle.channel, idle.tool, idle.changeOptions)
            }
            on<ConfigurationRequired> { event -> val idle = this;
                // The configurator is applied at once; ApplyingConfigurator comes back to Idle on
                // Completed, Failed or Cancel.
                ApplyingConfigurator(idle.channel, idle.tool, idle.changeOptions, event.configurator)
            }
            on<ConfigurationOnClosedToolRequired> { event -> val idle = this;
                // The request applies only to the build it was made for. For example, if the
                // request names build X but the tool has since moved to build Y, the event is
                // dropped and the channel stays Idle.
                if (idle.tool.buildNumber == event.buildNumber) {
                    // The configuration waits here with a fresh restart state until Completed
                    // hands the stored configurator to ApplyingConfigurator; the terminator is
                    // kept for comparing repeated requests.
                    ConfigurationPending(
                        channel = idle.channel,
                        tool = idle.tool,
                        changeOptions = idle.changeOptions,
                        restartState = SupportRestart.State.Idle,
                        terminator = event.terminator,
                        configurator = event.configurator,
                    )
                } else {
                    Logger.info { "Dropping enterprise reconfiguration as the tools has beed updated on its own and update can be out-dated" }
                    idle
                }
            }
            on<Completed> { _ -> val state = this; state }
            on<Request.Update> { _ -> val idle = this;
                // With checkForUpdates set, a non-null update goes to CheckingForUpdates first
                // rather than straight to a download; a null update leaves the channel Idle.
                idle.updateTo(idle.changeOptions.update, checkForUpdates = true)
            }
            on<Request.UpdateToSkipped> { _ -> val idle = this;
                // A skipped update is applied at once, as a full download or as patches depending
                // on its type.
                idle.updateTo(idle.changeOptions.skippedUpdate)
            }
            on<Request.UpdateTo> { request -> val idle = this;
                // An explicitly chosen build is always wrapped as a Full update, so it never takes
                // the patch path.
                idle.updateTo(ToolUpdate.Full(request.toolBuild))
            }
            on<Request.Downgrade> { _ -> val idle = this;
                val downgradeToolUpdate = idle.changeOptions.downgrade
                // Without a downgrade target the request is ignored and Idle is returned
                // unchanged.
                if (downgradeToolUpdate == null) {
                    idle
                } else {
                    // mark the currently installed build as skipped
                    val updateFilter = idle.channel.updateFilter
                    // The current build number is added to the channel's skipped set. For example,
                    // skipped {A} with current build B becomes {A, B}; a later Copied for an
                    // installed tool removes the target build's id from the same set.
                    val updatedChannel = idle.channel.copy(
                        updateFilter = updateFilter.copy(
                            skipped = updateFilter.skipped
                                .plus(idle.tool.buildNumber).toMutableSet()
                        )
                    )

                    // Takes the first backup entry whose build number equals the downgrade
                    // target's id; its directory decides whether a local backup can be used.
                    val backupEntry = idle.channel.backupOptions.entries
                        .firstOrNull { it.buildNumber == downgradeToolUpdate.build.build.id }
                    val backupDir = backupEntry?.directory

                    // A backup found for the target is verified and then installed directly;
                    // without one, the target build is downloaded in full. Both paths carry the
                    // channel with the updated skipped set.
                    if (backupDir != null) {
                        ChannelState.BackupVerifying(
                            channel = updatedChannel,
                            tool = idle.tool,
                            changeOptions = idle.changeOptions,
                            build = downgradeToolUpdate.build,
                            backupDirectory = backupDir
                        )
                    } else {
                        Downloading(
                            channel = updatedChannel,
                            tool = idle.tool,
                            changeOptions = idle.changeOptions,
                            build = downgradeToolUpdate.build,
                        )
                    }
                }
            }
            on<Request.Uninstall> { _ -> val idle = this;
                // Uninstalling is built without naming removeToolDirectory, unlike the
                // DirectoryMissing path in Refreshing, which passes false.
                Uninstalling(idle.channel, idle.tool, idle.changeOptions)
            }
            on<Request.ResetSettings> { _ -> val idle = this;
                ResettingSettings(idle.channel, idle.tool, idle.changeOptions)
            }
            on<Abandon> { _ -> val idle = this;
                // The abandoned state keeps only channel and tool and drops the changeOptions.
                Abandoned(idle.channel, idle.tool)
            }
        }
        // Waits for a refresh before any download starts; the build stored in this state is not
        // used when Refreshed arrives.
        state<CheckingForUpdates> {
            on<Refreshed> { event -> val checkingForUpdates = this;
                // A new Idle is built with the refreshed options and updateTo runs on their update
                // without checkForUpdates. So a non-null update goes straight to Downloading or
                // PatchDownloading, and a null update, or one whose options are not ready to
                // apply, leaves the channel Idle.
                Idle(checkingForUpdates.channel, checkingForUpdates.tool, event.changeOptions).updateTo(event.changeOptions.update)
            }
            on<Request.Cancel> { _ -> val checkingForUpdates = this; checkingForUpdates.cancelInstallation() }
        }
        // Waits for Refreshed; requestNumber counts how often the refresh has been asked for again
        // while this state was active.
        state<Refreshing> {
            on<Refresh> { _ -> val refreshing = this;
                // A repeated refresh does not start a new state but bumps the counter, for example
                // from n to n+1.
                refreshing.copy(requestNumber = refreshing.requestNumber + 1)
            }
            on<Refreshed> { event -> val refreshing = this;
                // Idle takes channel, tool and options from the event, not from this state.
                Idle(event.toolInstance.channel, event.toolInstance.tool, event.changeOptions)
            }
            on<DirectoryMissing> { _ -> val refreshing = this;
                // A missing directory leads to uninstalling with removeToolDirectory set to false.
                Uninstalling(refreshing.channel, refreshing.tool, refreshing.changeOptions, removeToolDirectory = false)
            }
            on<ToolInstanceChanged> { event -> val refreshing = this;
                // A changed instance restarts the refresh under the new channel and tool and also
                // increments requestNumber.
                Refreshing(
                    channel = event.toolInstance.channel,
                    tool = event.toolInstance.tool,
                    changeOptions = refreshing.changeOptions,
                    requestNumber = refreshing.requestNumber + 1,
                )
            }
        }

        // Only an InstalledTool leaves the initial state; for any other tool, each of the handlers
        // below returns the same Initial state.
        state<ChannelState.Initial> {
            on<Recovery> { event -> val initial = this;
                // Recovery keeps the channel, tool and options and moves into Recovering, which
                // either resumes an install or refreshes.
                if (initial.tool is InstalledTool) Recovering(initial.channel, initial.tool, initial.changeOptions) else initial
            }
            on<Refresh> { _ -> val initial = this;
                if (initial.tool is InstalledTool) Refreshing(initial.channel, initial.tool, initial.changeOptions) else initial
            }
            on<Detected> { _ -> val initial = this;
                // A detected installed tool goes straight to ConfiguringAfterInstall, skipping
                // download and install.
                if (initial.tool is InstalledTool) ConfiguringAfterInstall(initial.channel, initial.tool, initial.changeOptions) else initial
            }
            on<ToolInstanceChanged> { event -> val initial = this;
                // A real change builds a new Initial from channel and tool only and does not pass
                // the current changeOptions.
                if (event.toolInstance.channel == initial.channel && event.toolInstance.tool == initial.tool) initial else ChannelState.Initial(event.toolInstance.channel, event.toolInstance.tool)
            }
        }
        state<Recovering> {
            // A failed recovery falls back to a plain refresh of the current instance.
            on<Failed> { _ -> val recovering = this; Refreshing(recovering.channel, recovering.tool, recovering.changeOptions) }
            on<ResumeInstallation> { resume -> val recovering = this;
                // Resuming uses the event's channel, build, unpacked directory and stage but keeps
                // this state's tool and options, so Installing continues from the stage given in
                // the event.
                Installing(resume.channel, recovering.tool, recovering.changeOptions, resume.build, resume.unpackedDirectory, stage = resume.stage)
            }
        }
        state<Preinstalling> {
            // The preinstalled channel becomes Idle with the event's channel, tool and options.
            on<Preinstalled> { event -> val preinstalling = this; Idle(event.channel, event.tool, event.changeOptions) }
            on<Failed> { event -> val preinstalling = this;
                // A failure keeps the channel and tool and records the event's error as the
                // reason.
                InstallationUnsuccessful(preinstalling.channel, preinstalling.tool, event.error)
            }
        }
        // Moved from 280's copy: tool instance changes are ignored until the external install finishes or fails.
        state<ChannelState.InstallingExternally> {
            // Unlike Copied in Installing, this path does not touch the channel's history or
            // backup entries; it uses the event's channel and tool and keeps this state's options.
            on<Copied> { event -> ConfiguringAfterInstall(event.channel, event.tool, changeOptions) }
            on<InstallFailed> { action -> abortInstallation(action.reason) }
            on<Request.Cancel> { _ -> cancelInstallation() }
            on<ToolInstanceChanged> { _ -> this }
        }
        // First stage of a full download; on ToolInstanceChanged it keeps the build and options.
        state<Downloading> {
            on<Downloaded> { event -> val downloading = this;
                // The download must yield exactly one file: single() throws if the list is empty
                // or holds more than one.
                Verifying(downloading.channel, downloading.tool, downloading.changeOptions, downloading.build, event.files.single())
            }
            on<InstallFailed> { action -> val downloading = this; downloading.abortInstallation(action.reason) }
            on<Request.Cancel> { _ -> val downloading = this; downloading.cancelInstallation() }
            on<ToolInstanceChanged> { action -> val downloading = this;
                // refresh instead of continuing when the update filter has changed
                if (action.toolInstance.channel.updateFilter != downloading.channel.updateFilter) {
                    Refreshing(action.toolInstance.channel, action.toolInstance.tool, downloading.changeOptions)
                } else {
                    // With the same update filter, the download keeps going for the same build
                    // under the new channel and tool.
                    Downloading(action.toolInstance.channel, action.toolInstance.tool, downloading.changeOptions, downloading.build)
                }
            }
        }
        state<Verifying> {
            // A failed check ends the install through abortInstallation with the
            // VerificationFailed reason, which gives UpdateFailed for an installed tool or
            // InstallationUnsuccessful for a first install.
            on<VerificationFailed> { _ -> val verifying = this;
                verifying.abortInstallation(
                    FailedUpdate.Reason.Failed.VerificationFailed
                )
            }
            on<Request.Cancel> { _ -> val verifying = this; verifying.cancelInstallation() }
            on<VerificationSuccessful> { _ -> val verifying = this;
                // The verified file goes on to unpacking; build and file stay unchanged through
                // every step here.
                Unpacking(verifying.channel, verifying.tool, verifying.changeOptions, verifying.build, verifying.file)
            }
            on<ToolInstanceChanged> { action -> val verifying = this;
                // Build and file stay; only channel and tool are replaced.
                Verifying(action.toolInstance.channel, action.toolInstance.tool, verifying.changeOptions, verifying.build, verifying.file)
            }
        }
        state<Unpacking> {
            on<InstallFailed> { action -> val unpacking = this; unpacking.abortInstallation(action.reason) }
            on<Request.Cancel> { _ -> val unpacking = this; unpacking.cancelInstallation() }
            on<Unpacked> { event -> val unpacking = this;
                // An unpacked update of Toolbox itself is not installed here but parked as
                // SelfUpdatePending with proceedOnceInBackground true. The cast to InstalledTool
                // throws if the tool is an InstallingTool.
                if (unpacking.tool.toolId == WellKnownApplications.toolbox) {
                    Logger.info("Toolbox App ${unpacking.build.version.name} is downloaded. Awaiting user action or background state to install.")
                    SelfUpdatePending(
                        channel = unpacking.channel,
                        tool = unpacking.tool as InstalledTool,
                        changeOptions = unpacking.changeOptions,
                        build = unpacking.build,
                        unpackedDirectory = event.directory,
                        proceedOnceInBackground = true
                    )
                } else {
                    // Any other tool installs from the unpacked directory without a stage
                    // argument.
                    Installing(unpacking.channel, unpacking.tool, unpacking.changeOptions, unpacking.build, event.directory)
                }
            }
            on<ToolInstanceChanged> { action -> val unpacking = this;
                // The file is kept so unpacking goes on with the same archive.
                Unpacking(action.toolInstance.channel, action.toolInstance.tool, unpacking.changeOptions, unpacking.build, unpacking.file)
            }
        }
        // Reached from a downgrade whose target build has a backup entry; it checks that backup
        // before installing from it.
        state<BackupVerifying> {
            on<VerificationFailed> { _ -> val verifying = this;
                // If the backup is corrupt, fall back to full download
                Downloading(
                    channel = verifying.channel,
                    tool = verifying.tool,
                    changeOptions = verifying.changeOptions,
                    build = verifying.build,
                )
            }
            on<VerificationSuccessful> { _ -> val backupVerifying = this;
                // The backup directory is passed as the unpacked directory, so download and unpack
                // are skipped. That is also why the Copied handler below drops the backup entry
                // for this directory.
                Installing(
                    channel = backupVerifying.channel,
                    tool = backupVerifying.tool,
                    changeOptions = backupVerifying.changeOptions,
                    build = backupVerifying.build,
                    unpackedDirectory = backupVerifying.backupDirectory
                )
            }
            on<Request.Cancel> { _ -> val backupVerifying = this; backupVerifying.cancelInstallation() }
            on<ToolInstanceChanged> { action -> val backupVerifyingState = this;
                // A data-class copy that keeps build and backupDirectory.
                backupVerifyingState.copy(channel = action.toolInstance.channel, tool = action.toolInstance.tool)
            }
        }
        state<Installing> {
            on<InstallFailed> { action -> val installing = this;
                // For an update, the unpacked build is kept in UpdatePending with a blocked reason
                // built from the explanation, or from "Failed to install" when it has none, so a
                // later Request.Update can retry from the same directory. For a first install the
                // state becomes InstallationUnsuccessful.
                when (val tool = installing.tool) {
                    is InstalledTool -> UpdatePending(
                        channel = installing.channel,
                        tool = tool,
                        changeOptions = installing.changeOptions,
                        build = installing.build,
                        directory = installing.unpackedDirectory,
                        reason = UninstallResult.Blocked((action.reason.explanation ?: "Failed to install".trl()).localize(Gettext.fallback)),
                        restartState = SupportRestart.State.Idle
                    )

                    is InstallingTool -> InstallationUnsuccessful(installing.channel, tool, action.reason.explanation ?: "Failed to install".trl())
                }
            }
            on<UninstallFailed> { action -> val installing = this;
                // Same split as InstallFailed, but the uninstall result is stored as it is for
                // updates, and for a first install it is turned into text with the tool's name.
                when (val tool = installing.tool) {
                    is InstalledTool -> UpdatePending(
                        channel = installing.channel,
                        tool = tool,
                        changeOptions = installing.changeOptions,
                        build = installing.build,
                        directory = installing.unpackedDirectory,
                        reason = action.reason,
                        restartState = SupportRestart.State.Idle
                    )

                    is InstallingTool -> InstallationUnsuccessful(installing.channel, tool, action.reason.toLocalizableString(tool.toolName))
                }
            }
            on<Request.Cancel> { _ -> val installing = this; installing.cancelInstallation() }
            on<Copied> { event -> val installing = this;
                // History as reported by the copy event, before the installed build is added.
                val oldHistory = event.channel.history.toolBuilds

                // the installed build goes first in the history; a build already second in it is not stored twice
                val entry = if (oldHistory.drop(1).firstOrNull() == installing.build) {
                    oldHistory.drop(1)
                } else {
                    listOf(installing.build) + installing.channel.history.toolBuilds.take(9)
                }

                // Removes any backup entry whose directory equals the unpacked directory, which
                // happens when the install came from BackupVerifying; all other entries stay.
                val updatedBackup = event.channel.backupOptions.copy(
                    entries = event.channel.backupOptions.entries
                        .filterNot { it.directory == installing.unpackedDirectory }
                        .toSet()
                )

                // A first install goes to ConfiguringAfterInstall. An update goes to
                // ConfiguringAfterUpdate, which also records the instance from before the copy as
                // previousToolInstance.
                when (val tool = installing.tool) {
                    is InstallingTool ->
                        ConfiguringAfterInstall(
                            channel = event.channel.copy(
                                backupOptions = updatedBackup,
                                history = event.channel.history.copy(
                                    toolBuilds = entry,
                                )
                            ),
                            tool = event.tool,
                            changeOptions = installing.changeOptions,
                        )

                    is InstalledTool -> ConfiguringAfterUpdate(
                        channel = event.channel.copy(
                            updateFilter = installing.channel.updateFilter.copy(
                                skipped = installing.channel.updateFilter.skipped
                                    .minus(installing.build.build.id).toMutableSet()
                            ),
                            backupOptions = updatedBackup,
                            history = event.channel.history.copy(
                                toolBuilds = entry,
                            ),
                        ),
                        tool = event.tool,
                        changeOptions = installing.changeOptions,
                        previousToolInstance = ToolInstance(installing.channel, tool),
                    )
                }
            }

            on<ToolInstanceChanged> { action -> val installing = this;
                // The unpacked directory and stage are kept, so the install carries on under the
                // new instance.
                installing.copy(channel = action.toolInstance.channel, tool = action.toolInstance.tool)
            }
        }
        // Toolbox applying its own update; only Failed is handled here.
        state<SelfUpdate> {
            on<Failed> { _ -> val selfUpdate = this;
                // With auto-update on, the failure turns auto-update off and returns to Idle,
                // dropping the unpacked build. Otherwise the build stays pending with
                // proceedOnceInBackground false. Both branches cast the tool to InstalledTool.
                if (selfUpdate.channel.autoUpdate) {
                    Idle(
                        channel = selfUpdate.channel.copy(
                            autoUpdate = false,
                        ),
                        tool = selfUpdate.tool as InstalledTool, changeOptions = selfUpdate.changeOptions
                    )
                } else {
                    SelfUpdatePending(selfUpdate.channel, selfUpdate.tool as InstalledTool, selfUpdate.changeOptions, selfUpdate.build, selfUpdate.unpackedDirectory, proceedOnceInBackground = false)
                }
            }
        }
        // An unpacked Toolbox update waiting to be applied; it keeps build, directory and
        // proceedOnceInBackground across refreshes.
        state<SelfUpdatePending> {
            // Waiting for the user leaves the state as it is.
            on<WaitForUserAction> { _ -> val selfUpdatePending = this; selfUpdatePending }
            on<Request.Update> { _ -> val selfUpdatePending = this;
                Logger.info("User initiated installation of Toolbox App ${selfUpdatePending.build.version.name}, starting applying the update...")
                // The user's request applies the pending build from its unpacked directory.
                SelfUpdate(selfUpdatePending.channel, selfUpdatePending.tool, selfUpdatePending.changeOptions, selfUpdatePending.build, selfUpdatePending.unpackedDirectory)
            }
            on<ToolInstanceChanged> { action -> val stateBefore = this;
                // A changed instance starts a refresh that still carries the pending build, so
                // Completed can bring it back to SelfUpdatePending.
                RefreshingPendingSelfUpdate(
                    channel = action.toolInstance.channel,
                    tool = action.toolInstance.tool,
                    changeOptions = stateBefore.changeOptions,
                    build = stateBefore.build,
                    directory = stateBefore.unpackedDirectory,
                    proceedOnceInBackground = stateBefore.proceedOnceInBackground
                )
            }
            on<Refresh> { _ -> val stateBefore = this;
                RefreshingPendingSelfUpdate(
                    channel = stateBefore.channel,
                    tool = stateBefore.tool,
                    changeOptions = stateBefore.changeOptions,
                    build = stateBefore.build,
                    directory = stateBefore.unpackedDirectory,
                    proceedOnceInBackground = stateBefore.proceedOnceInBackground
                )
            }
        }
        // Refresh that still holds a pending Toolbox update; its outcome decides whether the
        // update stays pending or is cancelled.
        state<RefreshingPendingSelfUpdate> {
            on<ToolInstanceChanged> { action -> val stateBefore = this;
                // Further changes only replace channel and tool; the pending build stays.
                RefreshingPendingSelfUpdate(
                    channel = action.toolInstance.channel,
                    tool = action.toolInstance.tool,
                    changeOptions = stateBefore.changeOptions,
                    build = stateBefore.build,
                    directory = stateBefore.directory,
                    proceedOnceInBackground = stateBefore.proceedOnceInBackground
                )
            }
            on<Completed> { event -> val stateBefore = this;
                // Completed restores the pending self-update with the event's channel and tool.
                SelfUpdatePending(event.channel, event.tool, stateBefore.changeOptions, stateBefore.build, stateBefore.directory, stateBefore.proceedOnceInBackground)
            }
            on<Refreshed> { event -> val stateBefore = this;
                // Refreshed instead discards the pending update: CancellingPendingUpdate gets the
                // refreshed instance and options plus the unpacked directory.
                CancellingPendingUpdate(event.toolInstance.channel, event.toolInstance.tool, event.changeOptions, stateBefore.directory)
            }
            on<Request.Update> { _ -> val selfUpdatePending = this;
                Logger.info("User initiated installation of Toolbox App ${selfUpdatePending.build.version.name}, starting applying the update...")
                // The user can still apply the update while the refresh runs, using the stored
                // directory.
                SelfUpdate(selfUpdatePending.channel, selfUpdatePending.tool, selfUpdatePending.changeOptions, selfUpdatePending.build, selfUpdatePending.directory)
            }
        }
        // Configuration after a first install; every way out except ContinueConfiguring leads to
        // Refreshing.
        state<ConfiguringAfterInstall> {
            on<ContinueConfiguring> { it -> val configuringAfterUpdate = this;
                // Each step replaces channel and tool with the updated instance and sets the
                // remaining pendingConfigurators.
                configuringAfterUpdate.copy(channel = it.updatedToolInstance.channel, tool = it.updatedToolInstance.tool, pendingConfigurators = it.pendingConfigurators)
            }
            on<Failed> { _ -> val configuringAfterUpdate = this;
                // Failure and cancel both refresh the current instance rather than reporting an
                // error state.
                Refreshing(configuringAfterUpdate.channel, configuringAfterUpdate.tool, configuringAfterUpdate.changeOptions)
            }
            on<Request.Cancel> { _ -> val configuringAfterUpdate = this;
                Refreshing(configuringAfterUpdate.channel, configuringAfterUpdate.tool, configuringAfterUpdate.changeOptions)
            }
            on<Installed> { action -> val configuringAfterUpdate = this;
                // Installed refreshes the instance from the event but keeps this state's options.
                Refreshing(action.toolInstance.channel, action.toolInstance.tool, configuringAfterUpdate.changeOptions)
            }
            on<ToolInstanceChanged> { action -> val configuringAfterUpdate = this;
                configuringAfterUpdate.copy(channel = action.toolInstance.channel, tool = action.toolInstance.tool)
            }
        }
        // A changed instance keeps previousToolInstance, the instance set when the build was copied.
        state<ConfiguringAfterUpdate> {
            // Same flow as ConfiguringAfterInstall; the copy leaves previousToolInstance
            // untouched.
            on<ContinueConfiguring> { it -> val configuringAfterUpdate = this;
                configuringAfterUpdate.copy(channel = it.updatedToolInstance.channel, tool = it.updatedToolInstance.tool, pendingConfigurators = it.pendingConfigurators)
            }
            on<Failed> { _ -> val configuringAfterUpdate = this;
                // Failure and cancel refresh the current instance, and previousToolInstance is not
                // passed on.
                Refreshing(configuringAfterUpdate.channel, configuringAfterUpdate.tool, configuringAfterUpdate.changeOptions)
            }
            on<Request.Cancel> { _ -> val configuringAfterUpdate = this;
                Refreshing(configuringAfterUpdate.channel, configuringAfterUpdate.tool, configuringAfterUpdate.changeOptions)
            }
            on<Installed> { action -> val configuringAfterUpdate = this;
                Refreshing(action.toolInstance.channel, action.toolInstance.tool, configuringAfterUpdate.changeOptions)
            }
            on<ToolInstanceChanged> { action -> val configuringAfterUpdate = this;  configuringAfterUpdate.copy(channel = action.toolInstance.channel, tool = action.toolInstance.tool, previousToolInstance = configuringAfterUpdate.previousToolInstance)  }
        }
        // An update whose install was blocked; the unpacked directory stays until a retry, a
        // refresh outcome or a cancel.
        state<UpdatePending> {
            on<Request.Update> { _ -> val updatePending = this;
                // A retry goes back into Installing from the kept directory without a stage.
                Installing(
                    channel = updatePending.channel,
                    tool = updatePending.tool,
                    unpackedDirectory = updatePending.directory,
                    changeOptions = updatePending.changeOptions,
                    build = updatePending.build,
                )
            }
            on<ToolInstanceChanged> { action -> val updatePending = this;
                // A changed instance moves to a refresh that carries the pending build, reason and
                // restart state along.
                RefreshingPendingToolUpdate(
                    channel = action.toolInstance.channel,
                    tool = action.toolInstance.tool,
                    changeOptions = updatePending.changeOptions,
                    build = updatePending.build,
                    directory = updatePending.directory,
                    reason = updatePending.reason,
                    restartState = updatePending.restartState,
                )
            }
            on<UninstallFailed> { action -> val updatePending = this;
                // A new uninstall failure only replaces the reason.
                UpdatePending(
                    channel = updatePending.channel,
                    tool = updatePending.tool,
                    changeOptions = updatePending.changeOptions,
                    build = updatePending.build,
                    directory = updatePending.directory,
                    reason = action.reason,
                    restartState = updatePending.restartState,
                )
            }
            on<Failed> { _ -> val updatePending = this;
                // A failure drops the pending update and refreshes the current instance.
                Refreshing(updatePending.channel, updatePending.tool, updatePending.changeOptions)
            }
            on<Refresh> { _ -> val updatePending = this;
                RefreshingPendingToolUpdate(updatePending.channel, updatePending.tool, updatePending.changeOptions, updatePending.build, updatePending.directory, updatePending.reason, updatePending.restartState)
            }
            on<Request.Cancel> { _ -> val updatePending = this;
                // Cancelling passes the directory to CancellingPendingUpdate and drops the build
                // and reason.
                CancellingPendingUpdate(updatePending.channel, updatePending.tool, updatePending.changeOptions, updatePending.directory)
            }
            on<RestartStateChanged> { action -> val updatePending = this;
                // Both the reason and the restart state come from the event.
                UpdatePending(
                    channel = updatePending.channel,
                    tool = updatePending.tool,
                    changeOptions = updatePending.changeOptions,
                    build = updatePending.build,
                    directory = updatePending.directory,
                    reason = action.reason,
                    restartState = action.state,
                )
            }
            on<Request.StopToUpdate> { _ -> val updatePending = this;
                // A stop request sets the restart state to a new ToolIsStopping and keeps the
                // reason.
                UpdatePending(
                    channel = updatePending.channel,
                    tool = updatePending.tool,
                    changeOptions = updatePending.changeOptions,
                    build = updatePending.build,
                    directory = updatePending.directory,
                    reason = updatePending.reason,
                    restartState = SupportRestart.State.ToolIsStopping()
                )
            }
        }
        // Refresh that still holds a blocked tool update; Completed restores it and Refreshed
        // cancels it, as in RefreshingPendingSelfUpdate.
        state<RefreshingPendingToolUpdate> {
            on<ToolInstanceChanged> { action -> val stateBefore = this;
                RefreshingPendingToolUpdate(
                    channel = action.toolInstance.channel,
                    tool = action.toolInstance.tool,
                    changeOptions = stateBefore.changeOptions,
                    build = stateBefore.build,
                    directory = stateBefore.directory,
                    reason = stateBefore.reason,
                    restartState = stateBefore.restartState,
                )
            }
            on<Completed> { event -> val stateBefore = this;
                // The pending update returns with the event's channel and tool and the stored
                // build, directory, reason and restart state.
                UpdatePending(
                    channel = event.channel,
                    tool = event.tool,
                    changeOptions = stateBefore.changeOptions,
                    build = stateBefore.build,
                    directory = stateBefore.directory,
                    reason = stateBefore.reason,
                    restartState = stateBefore.restartState
                )
            }
            on<Refreshed> { event -> val stateBefore = this;
                // Refreshed drops the pending update and keeps only the directory for cancelling.
                CancellingPendingUpdate(event.toolInstance.channel, event.toolInstance.tool, event.changeOptions, stateBefore.directory)
            }
        }
        // Waits for the pending update to be cleaned up before refreshing.
        state<CancellingPendingUpdate> {
            on<Completed> { event -> val stateBefore = this;
                // The refresh uses the event's instance but the options stored here.
                Refreshing(event.channel, event.tool, stateBefore.changeOptions)
            }
            on<Request.Cancel> { _ -> val stateBefore = this;
                // A repeated cancel while cancelling is ignored.
                stateBefore
            }
        }
        // Patch-based update path; every failure on it falls back to a full download of the same
        // build.
        state<PatchDownloading> {
            on<Downloaded> { action -> val patchDownloading = this;
                // Pairs each patch with a downloaded file in order; zip yields as many pairs as
                // the shorter list.
                PatchVerifying(
                    patchDownloading.channel,
                    patchDownloading.tool,
                    patchDownloading.changeOptions,
                    patchDownloading.build,
                    patchDownloading.patches.patches.zip(action.files)
                )
            }
            on<Failed> { _ -> val patchDownloading = this;
                // Try to fallback to full download
                Downloading(
                    patchDownloading.channel,
                    patchDownloading.tool,
                    changeOptions = patchDownloading.changeOptions,
                    build = patchDownloading.build
                )
            }
            on<Request.Cancel> { _ -> val patchDownloading = this; patchDownloading.cancelInstallation() }
            on<ToolInstanceChanged> { action -> val patchDownloading = this;
                // refresh instead of continuing when the update filter has changed
                if (action.toolInstance.channel.updateFilter != patchDownloading.channel.updateFilter) {
                    Refreshing(action.toolInstance.channel, action.toolInstance.tool, patchDownloading.changeOptions)
                } else {
                    // With the same update filter, the patch download keeps going with the same
                    // build and patches.
                    PatchDownloading(
                        action.toolInstance.channel,
                        action.toolInstance.tool,
                        patchDownloading.changeOptions,
                        patchDownloading.build,
                        patchDownloading.patches
                    )
                }
            }
        }
        // Checks the downloaded patches; a failure falls back to a full download rather than
        // ending the install.
        state<PatchVerifying> {
            on<VerificationFailed> { _ -> val verifying = this;
                // Try to fallback to full download
                Downloading(
                    channel = verifying.channel,
                    tool = verifying.tool,
                    changeOptions = verifying.changeOptions,
                    build = verifying.build
                )
            }
            on<VerificationSuccessful> { _ -> val verifying = this;
                // The verified patch and file pairs go on to be applied.
                Patching(verifying.channel, verifying.tool, verifying.changeOptions, verifying.build, verifying.patches)
            }
            on<Request.Cancel> { _ -> val verifying = this; verifying.cancelInstallation() }
            on<ToolInstanceChanged> { action -> val verifying = this;
                PatchVerifying(action.toolInstance.channel, action.toolInstance.tool, verifying.changeOptions, verifying.build, verifying.patches)
            }
        }
        // Applies the patches; a failure falls back to a full download of the same build.
        state<Patching> {
            on<PatchingFailed> { _ -> val patching = this;
                // Try to fallback to full download
                Downloading(patching.channel, patching.tool, patching.changeOptions, build = patching.build)
            }
            on<PatchingSuccessful> { action -> val patching = this;
                // Success installs from the directory the patching produced, without a stage.
                Installing(patching.channel, patching.tool, patching.changeOptions, patching.build, action.directory)
            }
            on<Request.Cancel> { _ -> val patching = this; patching.cancelInstallation() }
            on<ToolInstanceChanged> { action -> val patching = this; Patching(action.toolInstance.channel, action.toolInstance.tool, patching.changeOptions, patching.build, patching.patches) }
        }
        // Applies a configurator to an idle tool; every handled outcome leads back to Idle with
        // this state's options.
        state<ApplyingConfigurator> {
            on<Completed> { event -> val state = this;
                // Completed takes channel and tool from the event; Failed and Cancel keep the
                // current ones.
                Idle(event.channel, event.tool, changeOptions = state.changeOptions)
            }
            on<Failed> { _ -> val state = this;
                Idle(state.channel, state.tool, state.changeOptions)
            }
            on<Request.Cancel> { _ -> val contiguring = this;
                Idle(contiguring.channel, contiguring.tool, contiguring.changeOptions)
            }
            on<ToolInstanceChanged> { action -> val contiguring = this;
                // The configurator is kept and only the instance changes.
                ApplyingConfigurator(action.toolInstance.channel, action.toolInstance.tool, contiguring.changeOptions, contiguring.configurator)
            }
        }
        // Configuration held until the tool is closed; restartState follows the stop or restart
        // progress.
        state<ConfigurationPending> {
            on<ConfigurationOnClosedToolRequired> { event -> val state = this;
                // A new request with the same termination purpose keeps the state, along with its
                // older configurator. A different purpose replaces terminator and configurator and
                // keeps the restart state.
                if (state.terminator.isTerminationPurposeEqual(event.terminator)) {
                    state
                } else {
                    ConfigurationPending(state.channel, state.tool, state.changeOptions, state.restartState, event.terminator, event.configurator)
                }
            }
            on<ToolInstanceChanged> { action -> val state = this;
                ConfigurationPending(action.toolInstance.channel, action.toolInstance.tool, state.changeOptions, state.restartState, state.terminator, state.configurator)
            }
            on<Request.StopToUpdate> { _ -> val stopToUpdate = this;
                // A stop request records a new ToolIsStopping and keeps terminator and
                // configurator.
                ConfigurationPending(
                    channel = stopToUpdate.channel,
                    tool = stopToUpdate.tool,
                    changeOptions = stopToUpdate.changeOptions,
                    restartState = SupportRestart.State.ToolIsStopping(),
                    terminator = stopToUpdate.terminator,
                    configurator = stopToUpdate.configurator,
                )
            }
            on<RestartStateChanged> { action -> val stopToRestart = this;
                // Only the restart state changes; unlike UpdatePending, no reason is stored here.
                ConfigurationPending(
                    channel = stopToRestart.channel,
                    tool = stopToRestart.tool,
                    changeOptions = stopToRestart.changeOptions,
                    restartState = action.state,
                    terminator = stopToRestart.terminator,
                    configurator = stopToRestart.configurator,
                )
            }
            on<Completed> { _ -> val state = this;
                // Completed goes on to apply the stored configurator.
                ApplyingConfigurator(state.channel, state.tool, state.changeOptions, state.configurator)
            }
            on<Failed> { _ -> val state = this;
                // Failure and cancel drop the configuration and return to Idle.
                Idle(state.channel, state.tool, state.changeOptions)
            }
            on<Request.Cancel> { _ -> val state = this; Idle(state.channel, state.tool, state.changeOptions) }
        }
        state<ResettingSettings> {
            // Completed is the only way out; the event gives channel and tool and the options
            // stay.
            on<Completed> { event -> val state = this; Idle(event.channel, event.tool, state.changeOptions) }
        }
        // Waits for the uninstall outcome; ToolInstanceChanged returns the same state.
        state<Uninstalling> {
            on<ChannelEvent.Uninstalled> { _ -> val uninstalling = this;
                // The uninstalled state keeps only channel and tool.
                ChannelState.Uninstalled(uninstalling.channel, uninstalling.tool)
            }
            on<UninstallFailed> { _ -> val uninstalling = this;
                // A failed uninstall returns to Idle with the current instance and options.
                Idle(channel = uninstalling.channel, tool = uninstalling.tool, changeOptions = uninstalling.changeOptions)
            }
            on<ToolInstanceChanged> { _ -> val updateFailed = this; updateFailed }
        }
        // Only UpdatePostponed is handled here, so the failure stays until it is postponed.
        state<UpdateFailed> {
            on<UpdatePostponed> { action -> val updateFailed = this;
                // The postponed failure is stored in the channel's update filter, then a refresh
                // runs with that channel.
                val updatedChannel = updateFailed.channel.copy(
                    updateFilter = updateFailed.channel.updateFilter.copy(
                        failedUpdate = action.failedUpdate
                    )
                )
                Refreshing(updatedChannel, updateFailed.tool, updateFailed.changeOptions)
            }
        }
    }

/**
 * Turns an update choice into the next state, or returns this Idle when there is nothing to do.
 */
private fun Idle.updateTo(method: ToolUpdate?, checkForUpdates: Boolean = false): ChannelState =
    when {
        // A non-null update is refused while the options are not ready to apply. A null update
        // skips this branch and reaches the null case below, so it returns this too, after the
        // history log.
        method != null && !this.changeOptions.isReadyToApply -> {
            Logger.warn("Request to update '${this.channel.installationDirectory}' to build=${method.build.build.id} is ignored, because tool status is ${this.changeOptions.status}")
            this
        }

        else -> {
            // Only logs whether a downgrade will be possible; an empty history is not reported for
            // Toolbox itself.
            if (channel.history.toolBuilds.isEmpty()) {
                if (this.tool.toolId != WellKnownApplications.toolbox)
                    Logger.warn("Channel history is empty for ${channel.displayNameWithVersion(tool)}, downgrade will not be possible")
            } else {
                Logger.info("Channel history is not empty for ${channel.displayNameWithVersion(tool)}, downgrade will be possible")
            }
            when (method) {
                null -> this
                else -> {
                    // With checkForUpdates only the target build is stored, since
                    // CheckingForUpdates re-reads the update from Refreshed. For example,
                    // Request.Update with a Patches update gives CheckingForUpdates, then after
                    // Refreshed a PatchDownloading.
                    if (checkForUpdates) {
                        CheckingForUpdates(
                            channel = channel,
                            tool = tool,
                            changeOptions = changeOptions,
                            build = method.build,
                        )
                    } else {
                        // Without checking, a Full update downloads the whole build and Patches
                        // downloads the patch set.
                        when (method) {
                            is ToolUpdate.Full -> {
                                Downloading(
                                    channel = channel,
                                    tool = tool,
                                    changeOptions = changeOptions,
                                    build = method.build,
                                )
                            }

                            is ToolUpdate.Patches -> {
                                PatchDownloading(
                                    channel = channel,
                                    tool = tool,
                                    changeOptions = changeOptions,
                                    build = method.build,
                                    patches = method.patches
                                )
                            }
                        }
                    }
                }
            }
        }
    }

/**
 * Ends a running install or update with a reason. An installed tool keeps its build and reason in
 * UpdateFailed, where UpdatePostponed later stores the failure. A first install becomes
 * InstallationUnsuccessful with the explanation of a Failed reason. Any other reason, or a Failed
 * one with no explanation, gives "Canceled".
 */
private fun ChannelState.HasTargetBuild.abortInstallation(reason: FailedUpdate.Reason): ChannelState =
    when (val currentTool = tool) {
        is InstalledTool ->
            UpdateFailed(
                channel = channel,
                tool = currentTool,
                changeOptions = changeOptions,
                build = build,
                reason = reason,
            )

        is InstallingTool -> InstallationUnsuccessful(
            channel = channel,
            tool = currentTool, reason = (reason as? FailedUpdate.Reason.Failed)?.explanation ?: "Canceled".trl()
        )
    }

/**
 * Cancelling is an abort with the Cancelled reason, so a cancelled first install shows "Canceled"
 * and a cancelled update ends in UpdateFailed.
 */
private fun ChannelState.HasTargetBuild.cancelInstallation(): ChannelState = abortInstallation(FailedUpdate.Reason.Cancelled)
