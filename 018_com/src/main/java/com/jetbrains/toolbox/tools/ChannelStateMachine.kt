/*
 * Builds the transition table for one tool channel's lifecycle. Each state block maps an incoming
 * ChannelEvent to the next state, which is built from the current state's fields (channel, tool,
 * changeOptions, build, directories) and the event's payload. An install or update moves through
 * Downloading or PatchDownloading, then verification, unpacking or patching, Installing and a
 * configuring state, and then returns through Refreshing to Idle. Failures and cancellations
 * during an install go through the private abortInstallation and cancelInstallation helpers at the
 * bottom, and updateTo picks the download path for update requests. Many states handle
 * ToolInstanceChanged by rebuilding the same state around the new channel and tool, so in-flight
 * work keeps its build and directories.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent.Completed
import com.jetbrains.toolbox.tools.model.ChannelEvent.ConfigurationOnClosedToolRequired
import com.jetbrains.toolbox.tools.model.ChannelEvent.ConfigurationRequired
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
import com.jetbrains.toolbox.tools.model.ChannelEvent.ResumeInstallation
import com.jetbrains.toolbox.tools.model.ChannelEvent.ToolInstanceChangeRequired
import com.jetbrains.toolbox.tools.model.ChannelEvent.ToolInstanceChanged
import com.jetbrains.toolbox.tools.model.ChannelEvent.UninstallFailed
import com.jetbrains.toolbox.tools.model.ChannelEvent.Uninstalled
import com.jetbrains.toolbox.tools.model.ChannelEvent.Unpacked
import com.jetbrains.toolbox.tools.model.ChannelEvent.UpdatePostponed
import com.jetbrains.toolbox.tools.model.ChannelEvent.VerificationFailed
import com.jetbrains.toolbox.tools.model.ChannelEvent.VerificationSuccessful
import com.jetbrains.toolbox.tools.model.ChannelEvent.WaitForUserAction
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ChannelState.ApplyingConfigurator
import com.jetbrains.toolbox.tools.model.ChannelState.ConfigurationPending
import com.jetbrains.toolbox.tools.model.ChannelState.ConfiguringAfterInstall
import com.jetbrains.toolbox.tools.model.ChannelState.Downloading
import com.jetbrains.toolbox.tools.model.ChannelState.HasTargetBuild
import com.jetbrains.toolbox.tools.model.ChannelState.Idle
import com.jetbrains.toolbox.tools.model.ChannelState.Initial
import com.jetbrains.toolbox.tools.model.ChannelState.PatchDownloading
import com.jetbrains.toolbox.tools.model.ChannelState.Refreshing
import com.jetbrains.toolbox.tools.model.ChannelState.SelfUpdatePending
import com.jetbrains.toolbox.tools.model.ChannelState.Verifying
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.State.PrepareInstallation
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.toToolInstance

import name.kropp.kotlinx.gettext.Gettext

import org.tinylog.kotlin.Logger

/**
 * Returns a machine that starts at initial. Each state<...> block registers handlers whose lambda
 * runs with the current state as receiver, so bare names like channel, tool, copy and this refer
 * to that state, and the lambda's return value is the next state.
 */
@Suppress("LongMethod")
fun channelStateMachine(initial: State):
    StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> =
  StateMachine.Builder<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>(
    initial, ChannelEvent.MultiQueueable::class).apply {

    // The Install request carries channel, tool, options and build, so the download state is built
    // entirely from the event rather than from this state; only the failure handler reads tool
    // from here.
    state<PrepareInstallation> {
      on<Request.Install> { event ->
        ChannelState.Downloading(event.channel, event.tool, event.changeOptions, event.build)
      }
      on<Failed> { event ->
        State.PrepareInstallationFailed(tool, event.error)
      }
    }

    // Idle is the resting state: user requests, configuration demands and instance changes all
    // leave from here.
    state<Idle> {
      on<ToolInstanceChanged> { event ->
        if (event.toolInstance.channel == channel && event.toolInstance.tool == tool) {
          // An identical channel and tool keeps the current state object, so no refresh is started
          // for a no-op change.
          this
        }
        else {
          // Any difference in channel or tool triggers a refresh of the new instance, but the
          // current changeOptions are carried over instead of being taken from the event.
          Refreshing(event.toolInstance.channel, event.toolInstance.tool, changeOptions)
        }
      }
      on<ToolInstanceChangeRequired> { event ->
        val updatedToolInstance = event.update(toToolInstance())
        copy(channel = updatedToolInstance.channel, tool = updatedToolInstance.tool)
      }
      on<Refresh> {
        // A refresh starts with the default request number of Refreshing.
        Refreshing(channel, tool, changeOptions)
      }
      on<ConfigurationRequired> { event ->
        ApplyingConfigurator(channel, tool, changeOptions, event.configurator)
      }
      on<ConfigurationOnClosedToolRequired> { event ->
        ConfigurationPending(channel, tool, changeOptions, event.terminator, event.configurator)
      }
      on<Completed> { this }

      on<Request.Update> {
        // changeOptions.update may be null, in which case updateTo returns this and the request
        // has no effect.
        updateTo(changeOptions.update)
      }
      on<Request.UpdateToSkipped> {
        // Same path as a normal update, but targets the update the user skipped earlier.
        updateTo(changeOptions.skippedUpdate)
      }
      on<Request.UpdateTo> { event ->
        updateTo(ToolUpdate.Full(event.toolBuild))
      }
      on<Request.Downgrade> {
        // Without a downgrade option the request is ignored and the machine stays Idle.
        val downgrade = changeOptions.downgrade ?: return@on this

        // The build being left is added to the skip list of a copied update filter; for example
        // skipped [A] with the tool at build B becomes [A, B].
        val newChannel = channel.copy(updateFilter = channel.updateFilter.copy(
          skipped = (channel.updateFilter.skipped + tool.buildNumber).toMutableList()))

        // Looks for a backup whose buildNumber equals the downgrade target's id; the first match
        // wins, and null means no backup exists.
        val backupDirectory = channel.backupOptions.entries
          .find { it.buildNumber == downgrade.build.build.id }
          ?.directory

        // A matching backup is verified and installed from its directory, which avoids downloading
        // the old build again.
        if (backupDirectory != null) {
          ChannelState.BackupVerifying(newChannel, tool, changeOptions,
                                       downgrade.build, backupDirectory)
        } else {
          // With no backup, the old build is downloaded like any other update, using the channel
          // with the extended skip list.
          ChannelState.Downloading(newChannel, tool, changeOptions,
                                   downgrade.build)
        }
      }

      on<Request.Uninstall> {
        // Uninstalling is built with its default for the fourth parameter, unlike the
        // DirectoryMissing path.
        ChannelState.Uninstalling(channel, tool, changeOptions)
      }
      on<Request.ResetSettings> {
        ChannelState.ResettingSettings(channel, tool, changeOptions)
      }
    }

    // Refreshing counts overlapping refresh requests in requestNumber instead of starting a second
    // refresh.
    state<Refreshing> {
      on<Refresh> {
        // Each repeated Refresh bumps the counter, for example 0 becomes 1, so a refresh started
        // earlier can be told apart from the latest one.
        copy(requestNumber = requestNumber + 1)
      }
      on<Refreshed> { event ->
        Idle(event.toolInstance.channel, event.toolInstance.tool, event.changeOptions)
      }
      on<DirectoryMissing> {
        // A missing install directory leads straight to uninstalling, passing false as the fourth
        // argument.
        ChannelState.Uninstalling(channel, tool, changeOptions, false)
      }
      on<ToolInstanceChanged> { event ->
        Refreshing(
          event.toolInstance.channel, event.toolInstance.tool,
          changeOptions, requestNumber + 1
        )
      }
    }

    // Initial holds a tool that may not be installed yet; each progress handler below only moves
    // on when the tool is an InstalledTool and otherwise keeps this state.
    state<ChannelState.Initial> {
      on<Recovery> {
        // The explicit cast narrows the property for the target state's constructor.
        if (tool is InstalledTool) {
          ChannelState.Recovering(channel, tool as InstalledTool, changeOptions)
        } else this
      }
      on<Refresh> {
        if (tool is InstalledTool) {
          Refreshing(channel, tool as InstalledTool, changeOptions)
        } else this
      }
      on<Detected> {
        if (tool is InstalledTool) {
          // A detected installed tool goes through post-install configuration before it ever
          // reaches Idle.
          ConfiguringAfterInstall(channel, tool as InstalledTool, changeOptions)
        } else this
      }
      on<ToolInstanceChanged> { event ->
        if (event.toolInstance.channel == channel && event.toolInstance.tool == tool) {
          // An unchanged instance keeps the same state object.
          this
        }
        else {
          // Initial is rebuilt around the new instance, whose tool is cast to EphemeralTool to fit
          // this state's type.
          Initial(event.toolInstance.channel, event.toolInstance.tool as EphemeralTool)
        }
      }
    }

    // Recovering either gives up into a plain refresh or resumes an interrupted installation.
    state<ChannelState.Recovering> {
      on<Failed> {
        // A failed recovery does not report an error; it just refreshes the channel and tool
        // already held.
        Refreshing(channel, tool, changeOptions)
      }
      on<ResumeInstallation> { event ->
        ChannelState.Installing(event.channel, tool, changeOptions, event.build, event.unpackedDirectory, event.stage)
      }
    }

    // On success the channel, tool and options all come from the event; on failure the event's
    // error is kept for display.
    state<ChannelState.Preinstalling> {
      on<Preinstalled> { event ->
        Idle(event.channel, event.tool, event.changeOptions)
      }
      on<Failed> { event ->
        ChannelState.InstallationUnsuccessful(channel, tool, event.error)
      }
    }

    // Downloading is the full-download step shared by installs, updates, downgrades and failed
    // patch paths.
    state<ChannelState.Downloading> {
      // A full download must yield exactly one file; single() throws if the event holds none or
      // several.
      on<Downloaded> { event ->
        ChannelState.Verifying(channel, tool, changeOptions, build, event.files.single())
      }
      on<InstallFailed> { event ->
        abortInstallation(event.reason)
      }
      on<Request.Cancel> {
        // Cancelling mid-download is turned into an UpdateFailed or InstallationUnsuccessful state
        // by abortInstallation.
        cancelInstallation()
      }
      on<ToolInstanceChanged> { event ->
        if (event.toolInstance.channel.updateFilter != channel.updateFilter) {
          // A changed update filter means the target build may no longer apply, so the download is
          // dropped and the channel refreshed.
          Refreshing(event.toolInstance.channel, event.toolInstance.tool, changeOptions)
        }
        else {
          // Otherwise the download continues for the same build under the new channel and tool.
          Downloading(event.toolInstance.channel,
                      event.toolInstance.tool,
                      changeOptions,
                      build)
        }
      }
    }

    // Verifying checks the single downloaded file before it is unpacked.
    state<ChannelState.Verifying> {
      on<VerificationFailed> {
        // A verification failure is reported with the specific VerificationFailed reason rather
        // than one taken from the event.
        abortInstallation(FailedUpdate.Reason.Failed.VerificationFailed)
      }
      on<Request.Cancel> {
        cancelInstallation()
      }
      on<VerificationSuccessful> {
        // The verified file is passed on unchanged to the unpacking step.
        ChannelState.Unpacking(channel, tool, changeOptions, build, file)
      }
      on<ToolInstanceChanged> { event ->
        Verifying(event.toolInstance.channel, event.toolInstance.tool,
                  changeOptions, build, file)
      }
    }

    // Unpacking splits the flow: the Toolbox App itself waits for the user, any other tool is
    // installed right away.
    state<ChannelState.Unpacking> {
      on<InstallFailed> { event ->
        abortInstallation(event.reason)
      }
      on<Request.Cancel> {
        cancelInstallation()
      }
      on<Unpacked> { event ->
        if (tool.toolId == WellKnownApplications.toolbox) {
          Logger.info("Toolbox App ${build.version.name} is downloaded. Awaiting user action or background state to install.")
          // The Toolbox App is never installed directly from here; it is held in
          // SelfUpdatePending, built with true as its last argument.
          ChannelState.SelfUpdatePending(channel, tool, changeOptions, build, event.directory, true)
        }
        else {
          // The unpacked directory from the event becomes the install source.
          ChannelState.Installing(channel, tool, changeOptions, build, event.directory)
        }
      }
      on<ToolInstanceChanged> { event ->
        ChannelState.Unpacking(event.toolInstance.channel, event.toolInstance.tool,
                               changeOptions, build, file)
      }
    }

    // BackupVerifying checks a stored backup before a downgrade uses it.
    state<ChannelState.BackupVerifying> {
      on<VerificationFailed> {
        // A bad backup is not fatal: the same build is downloaded instead.
        ChannelState.Downloading(channel, tool, changeOptions, build)
      }
      on<VerificationSuccessful> {
        // A good backup directory is installed directly, so no unpacking happens.
        ChannelState.Installing(channel, tool, changeOptions, build, backupDirectory)
      }
      on<Request.Cancel> {
        cancelInstallation()
      }
      on<ToolInstanceChanged> { event ->
        ChannelState.BackupVerifying(event.toolInstance.channel, event.toolInstance.tool,
                                     changeOptions, build, backupDirectory)
      }
    }

    // Installing copies a prepared build into place; how a failure is handled depends on whether
    // the tool was already installed.
    state<ChannelState.Installing> {
      on<InstallFailed> { event ->
        when (val tool = this.tool) {
          is InstalledTool -> {
            // For an installed tool the unpacked build is kept in UpdatePending, with the failure
            // text localized through Gettext.Fallback into a Blocked result.
            ChannelState.UpdatePending(channel, tool, changeOptions,
                                       build, unpackedDirectory,
                                       UninstallResult.Blocked(event.reason.explanation.localize(Gettext.Fallback)))
          }
          is InstallingTool -> {
            // A first-time install cannot fall back to a working tool, so it ends unsuccessful
            // with the raw explanation.
            ChannelState.InstallationUnsuccessful(channel, tool, event.reason.explanation)
          }
        }
      }
      on<UninstallFailed> { event ->
        when (val tool = this.tool) {
          is InstalledTool -> {
            // The uninstall failure reason is stored as is, so the pending update can be retried
            // later.
            ChannelState.UpdatePending(channel, tool, changeOptions,
                                       build, unpackedDirectory,
                                       event.reason)
          }
          is InstallingTool -> {
            // The reason is turned into a localizable message naming the tool.
            ChannelState.InstallationUnsuccessful(channel, tool, event.reason.toLocalizableString(tool.toolName))
          }
        }
      }
      on<Request.Cancel> {
        cancelInstallation()
      }
      on<Copied> { event ->
        val newHistoryBuilds =
          if (event.channel.history.toolBuilds.drop(1).firstOrNull() == build) {
            event.channel.history.toolBuilds.drop(1)
          }
          else {
            // Otherwise the new build is prepended to at most nine older entries from this state's
            // channel, keeping up to ten; for example [B3, B2, B1] installing B4 gives [B4, B3,
            // B2, B1].
            listOf(build) + channel.history.toolBuilds.take(9)
          }
        // The backup entry for the directory just installed from is removed, since that directory
        // is now the live install.
        val backupOptions = event.channel.backupOptions
          .let { it.copy(it.entries.filterNot { it.directory == unpackedDirectory }.toSet()) }
        // A fresh install goes to ConfiguringAfterInstall; an update also removes the target build
        // from the skip list and passes the previous channel and tool as a ToolInstance.
        when (val tool = this.tool) {
          is InstallingTool ->
            ChannelState.ConfiguringAfterInstall(
              event.channel.copy(
                backupOptions = backupOptions,
                history = event.channel.history.copy(
                  toolBuilds = newHistoryBuilds
                )), event.tool, changeOptions)
          is InstalledTool ->
            ChannelState.ConfiguringAfterUpdate(
              event.channel.copy(
                updateFilter = channel.updateFilter.copy(
                  skipped = (channel.updateFilter.skipped - build.build.id).toMutableList()),
                backupOptions = backupOptions,
                history = event.channel.history.copy(
                  toolBuilds = newHistoryBuilds
                )), event.tool, changeOptions,
              ToolInstance(channel, tool))
        }
      }
      on<ToolInstanceChanged> { event ->
        copy(
          channel = event.toolInstance.channel,
          tool = event.toolInstance.tool as EphemeralTool)
      }
    }

    // SelfUpdate covers applying an update to the Toolbox App itself.
    state<ChannelState.SelfUpdate> {
      on<Failed> {
        // With auto-update on, a failure turns auto-update off and returns to Idle; otherwise the
        // update goes back to pending with false as its last argument.
        if (channel.autoUpdate) {
          Idle(channel.copy(autoUpdate = false), tool as InstalledTool, changeOptions)
        }
        else {
          SelfUpdatePending(channel, tool as InstalledTool, changeOptions,
                            build, unpackedDirectory, false)
        }
      }
    }

    // SelfUpdatePending leaves only when the user explicitly requests the update.
    state<ChannelState.SelfUpdatePending> {
      on<WaitForUserAction> { // state is the same as before, just wait for the user to request the action
        this
      }
      on<Request.Update> {
        Logger.info("User initiated installation of Toolbox App ${build.version.name}, starting applying the update...")
        // The directory unpacked earlier is reused, so nothing is downloaded again.
        ChannelState.SelfUpdate(channel, tool, changeOptions, build, unpackedDirectory)
      }
    }

    // Every exit from post-install configuration, whether failure, cancel or success, goes to
    // Refreshing; success uses the event's instance.
    state<ChannelState.ConfiguringAfterInstall> {
      on<Failed> {
        Refreshing(channel, tool, changeOptions)
      }
      on<Request.Cancel> {
        Refreshing(channel, tool, changeOptions)
      }
      on<Installed> { event ->
        Refreshing(event.toolInstance.channel, event.toolInstance.tool, changeOptions)
      }
      on<ToolInstanceChanged> { event ->
        ChannelState.ConfiguringAfterInstall(
          event.toolInstance.channel, event.toolInstance.tool,
          changeOptions)
      }
    }

    // Same exits as post-install configuration, but an instance change keeps this state and its
    // other fields through copy.
    state<ChannelState.ConfiguringAfterUpdate> {
      on<Failed> {
        Refreshing(channel, tool, changeOptions)
      }
      on<Request.Cancel> {
        Refreshing(channel, tool, changeOptions)
      }
      on<Installed> { event ->
        Refreshing(event.toolInstance.channel, event.toolInstance.tool, changeOptions)
      }
      on<ToolInstanceChanged> { event ->
        copy(
          channel = event.toolInstance.channel,
          tool = event.toolInstance.tool)
      }
    }

    // UpdatePending holds an unpacked build that could not be installed, together with the reason.
    state<ChannelState.UpdatePending> {
      on<Request.Update> {
        // A new update request retries the install from the stored directory.
        ChannelState.Installing(channel, tool, changeOptions,
                                build, directory)
      }
      on<ToolInstanceChanged> { event ->
        ChannelState.RefreshingPendingUpdate(event.toolInstance.channel, event.toolInstance.tool,
                                             changeOptions, build, directory, reason)
      }
      on<UninstallFailed> { event ->
        ChannelState.UpdatePending(channel, tool, changeOptions,
                                   build, directory, event.reason)
      }
      on<Failed> {
        Refreshing(channel, tool, changeOptions)
      }
      on<Refresh> {
        // A refresh keeps the build, directory and reason so the pending update survives it.
        ChannelState.RefreshingPendingUpdate(channel, tool, changeOptions, build,
                                             directory, reason)
      }
      on<Request.Cancel> {
        // Cancelling keeps only the directory, the one piece of the pending update that is still
        // needed.
        ChannelState.CancellingPendingUpdate(channel, tool, changeOptions, directory)
      }
    }

    // RefreshingPendingUpdate either returns to the pending update on Completed or, on Refreshed,
    // goes on to cancel it.
    state<ChannelState.RefreshingPendingUpdate> {
      on<ToolInstanceChanged> { event ->
        ChannelState.RefreshingPendingUpdate(event.toolInstance.channel, event.toolInstance.tool,
                                             changeOptions, build, directory, reason)
      }
      on<Completed> { event ->
        ChannelState.UpdatePending(event.channel, event.tool, changeOptions,
                                   build, directory, reason)
      }
      on<Refreshed> { event ->
        ChannelState.CancellingPendingUpdate(event.toolInstance.channel, event.toolInstance.tool,
                                             event.changeOptions, directory)
      }
    }

    // Cancelling a pending update ends in a refresh; a repeated cancel keeps the current state.
    state<ChannelState.CancellingPendingUpdate> {
      on<Completed> { event ->
        ChannelState.Refreshing(event.channel, event.tool, changeOptions)
      }
      on<Request.Cancel> {
        this
      }
    }

    // PatchDownloading fetches patches instead of a full build.
    state<ChannelState.PatchDownloading> {
      // Patches and downloaded files are paired by position; zip stops at the shorter list, so
      // extra patches or files are left out.
      on<Downloaded> { event ->
        ChannelState.PatchVerifying(channel, tool, changeOptions,
                                    build, patches.patches.zip(event.files))
      }
      on<Failed> {
        // Any patch download failure falls back to a full download of the same build.
        Downloading(channel, tool, changeOptions, build)
      }
      on<Request.Cancel> {
        cancelInstallation()
      }
      on<ToolInstanceChanged> { event ->
        if (event.toolInstance.channel.updateFilter != channel.updateFilter) {
          // As in Downloading, a changed update filter abandons the download and refreshes the
          // channel.
          Refreshing(event.toolInstance.channel, event.toolInstance.tool, changeOptions)
        }
        else {
          PatchDownloading(event.toolInstance.channel,
                           event.toolInstance.tool,
                           changeOptions,
                           build, patches)
        }
      }
    }

    // PatchVerifying checks the downloaded patches; a failure falls back to a full download.
    state<ChannelState.PatchVerifying> {
      on<VerificationFailed> {
        Downloading(channel, tool, changeOptions, build)
      }
      on<VerificationSuccessful> {
        // The verified patches go on to patching unchanged.
        ChannelState.Patching(channel, tool, changeOptions,
                              build, patches)
      }
      on<Request.Cancel> {
        cancelInstallation()
      }
      on<ToolInstanceChanged> { event ->
        ChannelState.PatchVerifying(event.toolInstance.channel, event.toolInstance.tool,
                                    changeOptions, build, patches)
      }
    }

    // A patching failure also falls back to a full download, and a successful patch installs from
    // the patched directory.
    state<ChannelState.Patching> {
      on<PatchingFailed> {
        ChannelState.Downloading(channel, tool, changeOptions, build)
      }
      on<PatchingSuccessful> { event ->
        ChannelState.Installing(channel, tool, changeOptions, build, event.directory)
      }
      on<Request.Cancel> {
        cancelInstallation()
      }
      on<ToolInstanceChanged> { event ->
        ChannelState.Patching(event.toolInstance.channel, event.toolInstance.tool,
                              changeOptions, build, patches)
      }
    }

    // All outcomes of applying a configurator return to Idle; only Completed takes channel and
    // tool from the event.
    state<ChannelState.ApplyingConfigurator> {
      on<Completed> { event ->
        Idle(event.channel, event.tool, changeOptions)
      }
      on<Failed> {
        Idle(channel, tool, changeOptions)
      }
      on<Request.Cancel> {
        Idle(channel, tool, changeOptions)
      }
      on<ToolInstanceChanged> { event ->
        ChannelState.ApplyingConfigurator(
          event.toolInstance.channel, event.toolInstance.tool,
          changeOptions, configurator)
      }
    }

    // ConfigurationPending waits for the tool to close before its configurator is applied.
    state<ChannelState.ConfigurationPending> {
      on<ConfigurationOnClosedToolRequired> { event ->
        if (terminator.isTerminationPurposeEqual(event.terminator)) {
          // A request with the same termination purpose keeps this state, including the
          // configurator already stored, and drops the event's configurator.
          this
        }
        else {
          ConfigurationPending(channel, tool, changeOptions, event.terminator,
                               event.configurator)
        }
      }
      on<ToolInstanceChanged> { event ->
        ChannelState.ConfigurationPending(
          event.toolInstance.channel, event.toolInstance.tool,
          changeOptions, terminator, configurator)
      }
      on<Completed> {
        // Completion here means the wait is over, so the stored configurator is applied next.
        ApplyingConfigurator(channel, tool, changeOptions, configurator)
      }
      on<Failed> {
        Idle(channel, tool, changeOptions)
      }
      on<Request.Cancel> {
        Idle(channel, tool, changeOptions)
      }
    }

    // Resetting settings only leaves on Completed, with channel and tool taken from the event.
    state<ChannelState.ResettingSettings> {
      on<Completed> { event ->
        Idle(event.channel, event.tool, changeOptions)
      }
    }

    // On success the Uninstalled state keeps no changeOptions; a failed uninstall returns to Idle.
    state<ChannelState.Uninstalling> {
      on<Uninstalled> {
        ChannelState.Uninstalled(channel, tool)
      }
      on<UninstallFailed> {
        Idle(channel, tool, changeOptions)
      }
      on<ToolInstanceChanged> {
        // Instance changes during uninstall are ignored.
        this
      }
    }

    // UpdatePostponed records the failed update in a copy of the update filter and refreshes.
    state<ChannelState.UpdateFailed> {
      on<UpdatePostponed> { event ->
        Refreshing(channel.copy(
          updateFilter = channel.updateFilter.copy(failedUpdate = event.failedUpdate)
        ),
                   tool, changeOptions)
      }
    }
  }.build()

/**
 * Picks the download path for an update request and logs whether a later downgrade is possible; a
 * null update leaves the state unchanged.
 */
private fun ChannelState.updateTo(updateMethod: ToolUpdate?): ChannelState {
  // A non-null update is refused while the change options are not ready to apply; a null update
  // skips this check and later returns this.
  if (updateMethod != null && !changeOptions.isReadyToApply()) {
    Logger.warn(
      "Request to update '${channel.installationDirectory}' to build=${updateMethod.build.build.id} " +
      "is ignored, because tool status is ${changeOptions.status}"
    )
    return this
  }

  // The empty-history warning is not logged for the Toolbox App; this logging does not affect the
  // result.
  if (channel.history.toolBuilds.isEmpty()) {
    if (tool.toolId != WellKnownApplications.toolbox) {
      Logger.warn(
        "Channel history is empty for ${channel.displayNameWithVersion(tool)}, downgrade will not be possible"
      )
    }
  }
  else {
    Logger.info(
      "Channel history is not empty for ${channel.displayNameWithVersion(tool)}, " +
      "downgrade will be possible"
    )
  }

  // A full update downloads the build; a patch update casts the tool to InstalledTool and
  // downloads the patches instead.
  return when (updateMethod) {
    null -> this
    is ToolUpdate.Full -> Downloading(channel, tool, changeOptions, updateMethod.build)
    is ToolUpdate.Patches -> PatchDownloading(channel, tool as InstalledTool, changeOptions, updateMethod.build, updateMethod.patches)
  }
}

/**
 * Maps a failure reason to an end state: an installed tool goes to UpdateFailed with the reason
 * kept, and a tool still being installed goes to InstallationUnsuccessful.
 */
private fun HasTargetBuild.abortInstallation(reason: FailedUpdate.Reason): ChannelState {
  return when (val tool = this.tool) {
    is InstalledTool -> ChannelState.UpdateFailed(channel, tool, changeOptions, build, reason)
    is InstallingTool -> {
      // Only Failed reasons carry an explanation; any other reason, such as Cancelled, shows the
      // translated Canceled text.
      val explanation = (reason as? FailedUpdate.Reason.Failed)?.explanation ?: trl("Canceled")
      ChannelState.InstallationUnsuccessful(channel, tool, explanation)
    }
  }
}

/**
 * Cancellation is an abort with the Cancelled reason, so it follows the same split between
 * installed and installing tools.
 */
private fun HasTargetBuild.cancelInstallation(): ChannelState {
  return abortInstallation(FailedUpdate.Reason.Cancelled)
}
