/*
 * Builds the state machine that moves one tool channel through refresh, download, full or patch
 * updates, instant updates, self-update of the Toolbox App, downgrade, configuration and
 * uninstall. For each state type, `channelStateMachine` registers the events that state accepts,
 * and each handler computes the next state from the current state and the event. The private
 * helpers at the end hold the branching that several states share. `updateTo` turns an idle
 * channel plus an optional `ToolUpdate` into the first step of an update. `abortInstallation` and
 * `cancelInstallation` split failures by whether the tool is already installed or still being
 * installed. Many in-flight states handle `ToolInstanceChanged` by rebuilding themselves with the
 * new channel and tool, while keeping their build, files, directories and change options.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.stateMachine
import com.jetbrains.toolbox.i18n.gettext.Gettext
import com.jetbrains.toolbox.i18n.localize
import com.jetbrains.toolbox.i18n.trl
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.EphemeralTool
import com.jetbrains.toolbox.tools.model.FailedUpdate
import com.jetbrains.toolbox.tools.model.InstalledTool
import com.jetbrains.toolbox.tools.model.InstallingTool
import com.jetbrains.toolbox.tools.model.State
import com.jetbrains.toolbox.tools.model.ToolInstance
import com.jetbrains.toolbox.tools.model.ToolUpdate
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance

import kotlin.NoWhenBranchMatchedException

import org.tinylog.kotlin.Logger

/**
 * Returns the channel's state machine, starting at `initial`. The four type arguments are passed
 * to `stateMachine` unchanged. Each `state<T>` block below handles events only while the current
 * state is a `T`, and each `on<E>` lambda runs with the current state as `this` and returns the
 * next state.
 */
internal fun channelStateMachine(
  initial: State
): StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> =
  stateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>(initial) {
    // Starts from the event's channel, tool, change options and build, not from this state's, so
    // the request decides what is downloaded. A failure keeps only this state's tool and the
    // error.
    state<State.PrepareInstallation> {
      on<ChannelEvent.Request.Install> { event ->
        ChannelState.Downloading(event.channel, event.tool, event.changeOptions, event.build)
      }

      on<ChannelEvent.Failed> { event ->
        State.PrepareInstallationFailed(this.tool, event.error)
      }
    }

    // The hub state: user requests such as update, downgrade, uninstall, reset and configuration
    // start only from here. Every in-flight operation returns to Idle, directly or through
    // Refreshing.
    state<ChannelState.Idle> {
      on<ChannelEvent.ToolInstanceChanged> { event ->
        if (event.toolInstance.channel == this.channel && event.toolInstance.tool == this.tool) {
          // Identical channel and tool keep the same state object. Otherwise the channel is
          // re-read through Refreshing, and the old change options are carried along until the
          // refresh reports new ones.
          this
        } else ChannelState.Refreshing(event.toolInstance.channel, event.toolInstance.tool, this.changeOptions)
      }

      on<ChannelEvent.ToolInstanceChangeRequired> { event ->
        val updatedToolInstance = event.update(this.toToolInstance())
        // Unlike `ToolInstanceChanged`, the change comes from applying the event's `update`
        // function to the current instance, and the machine stays Idle without a refresh.
        this.copy(
          channel = updatedToolInstance.channel,
          tool = updatedToolInstance.tool
        )
      }

      on<ChannelEvent.Refresh> {
        // Change options are kept until `Refreshed` supplies new ones.
        ChannelState.Refreshing(this.channel, this.tool, this.changeOptions)
      }

      on<ChannelEvent.ConfigurationRequired> { event ->
        ChannelState.ApplyingConfigurator(this.channel, this.tool, this.changeOptions, event.configurator)
      }

      on<ChannelEvent.ConfigurationOnClosedToolRequired> { event ->
        ChannelState.ConfigurationPending(this.channel, this.tool, this.changeOptions, event.terminator, event.configurator)
      }

      on<ChannelEvent.Completed> {
        // ignored, not pending operation
        this
      }

      on<ChannelEvent.Request.Update> {
        // Passing `true` routes any available update through `CheckingForUpdates` first. When that
        // state later receives `Refreshed`, it calls `updateTo` again without the flag and
        // proceeds to download.
        this.updateTo(this.changeOptions.update, true)
      }

      on<ChannelEvent.Request.UpdateToSkipped> {
        // `skippedUpdate` may be null, and `updateTo` then returns this unchanged state. Unlike
        // the plain update request, this skips the check-for-updates step.
        this.updateTo(this.changeOptions.skippedUpdate)
      }

      on<ChannelEvent.Request.UpdateTo> { event ->
        this.updateTo(ToolUpdate.Full(event.toolBuild))
      }

      on<ChannelEvent.Request.Downgrade> {
        // Holds the build to return to. A downgrade request with no such option leaves the state
        // unchanged.
        val downgrade = this.changeOptions.downgrade
        if (downgrade == null) {
          this
        } else {
          // Appends the currently installed build number to the channel's skipped list, so the
          // update filter will not offer that build again after the downgrade. For example,
          // skipped [A] with installed B becomes [A, B]. The installing branch later removes a
          // build id from this list when that build is installed as an update.
          val newChannel =
            this.channel.copy(
              updateFilter = this.channel.updateFilter.copy(
                skipped = (this.channel.updateFilter.skipped + this.tool.buildNumber).toMutableList()
              )
            )

          // Picks the first backup entry whose build number equals the downgrade target's build
          // id. If none matches, the directory is null.
          val backupDirectory = this.channel.backupOptions.entries.firstOrNull {
            it.buildNumber == downgrade.build.build.id
          }?.directory

          // A backup of the target build is verified instead of downloaded. If that verification
          // fails, `BackupVerifying` falls back to `Downloading` the same build.
          if (backupDirectory != null) {
            ChannelState.BackupVerifying(
              newChannel,
              this.tool,
              this.changeOptions,
              downgrade.build,
              backupDirectory
            )
          } else {
            // Without a backup, the target build is downloaded like any full update, but with the
            // skipped-list change applied.
            ChannelState.Downloading(
              newChannel,
              this.tool,
              this.changeOptions,
              downgrade.build
            )
          }
        }
      }

      on<ChannelEvent.Request.Uninstall> {
        // Uses the default `silent` value. A `DirectoryMissing` during refresh passes `silent =
        // false` explicitly.
        ChannelState.Uninstalling(this.channel, this.tool, this.changeOptions)
      }

      on<ChannelEvent.Request.ResetSettings> {
        // Only `Completed` leaves this state; it returns to Idle with the event's channel and
        // tool.
        ChannelState.ResettingSettings(this.channel, this.tool, this.changeOptions)
      }

      on<ChannelEvent.Abandon> {
        // Abandoned keeps only the channel and tool; the change options are dropped.
        ChannelState.Abandoned(this.channel, this.tool)
      }
    }

    // Reached only from `updateTo` with `checkForUpdates = true`. The build carried here is the
    // one the update request targeted.
    state<ChannelState.CheckingForUpdates> {
      on<ChannelEvent.Refreshed> { event ->
        val changeOptions = event.changeOptions
        // Rebuilds Idle from fresh change options and retries the update from them. If the
        // refreshed options no longer hold an update, or are not ready to apply, the result is
        // that Idle state.
        ChannelState.Idle(this.channel, this.tool, changeOptions).updateTo(changeOptions.update)
      }
      on<ChannelEvent.Request.Cancel> {
        // Ends as `UpdateFailed` with reason `Cancelled` for an installed tool, or
        // `InstallationUnsuccessful` for a tool being installed.
        this.cancelInstallation()
      }
    }

    // Waits for `Refreshed`, which carries the instance and change options to settle into Idle
    // with.
    state<ChannelState.Refreshing> {
      on<ChannelEvent.Refresh> {
        // A refresh that arrives while one is running bumps the counter instead of starting over.
        // For example, `requestNumber` 0 becomes 1.
        this.copy(requestNumber = this.requestNumber + 1)
      }
      on<ChannelEvent.Refreshed> { event ->
        ChannelState.Idle(event.toolInstance.channel, event.toolInstance.tool, event.changeOptions)
      }
      on<ChannelEvent.DirectoryMissing> {
        // A vanished installation directory turns the refresh into an uninstall that is not
        // silent.
        ChannelState.Uninstalling(this.channel, this.tool, this.changeOptions, silent = false)
      }
      on<ChannelEvent.ToolInstanceChanged> { event ->
        ChannelState.Refreshing(
          event.toolInstance.channel,
          event.toolInstance.tool,
          this.changeOptions,
          this.requestNumber + 1
        )
      }
    }

    // The tool may still be ephemeral here. Recovery, refresh and detection leave `Initial` only
    // for an `InstalledTool`; for any other tool they return this state unchanged.
    state<ChannelState.Initial> {
      on<ChannelEvent.Recovery> {
        // Recovery applies only to an already installed tool.
        if (this.tool is InstalledTool) {
          ChannelState.Recovering(this.channel, this.tool, this.changeOptions)
        } else {
          this
        }
      }

      on<ChannelEvent.Refresh> {
        if (this.tool is InstalledTool) {
          // Same guard as recovery: there is nothing to refresh for a tool that is not installed.
          ChannelState.Refreshing(this.channel, this.tool, this.changeOptions)
        } else {
          this
        }
      }

      on<ChannelEvent.Detected> {
        if (this.tool is InstalledTool) {
          // A detected installed tool goes straight to post-install configuration rather than to
          // Idle.
          ChannelState.ConfiguringAfterInstall(this.channel, this.tool, this.changeOptions)
        } else {
          this
        }
      }

      on<ChannelEvent.ToolInstanceChanged> { event ->
        if (event.toolInstance.channel == this.channel && event.toolInstance.tool == this.tool) {
          // Identical channel and tool keep the same state. Otherwise the state stays `Initial`
          // but adopts the new instance, whose tool is cast to `EphemeralTool`.
          this
        } else ChannelState.Initial(event.toolInstance.channel, event.toolInstance.tool as EphemeralTool)
      }
    }

    // Recovery either resumes an interrupted installation at the stage and unpacked directory that
    // the event reports, or, on failure, falls back to a normal refresh.
    state<ChannelState.Recovering> {
      on<ChannelEvent.Failed> {
        // Recovery failure is not reported as an error; the channel is just refreshed.
        ChannelState.Refreshing(this.channel, this.tool, this.changeOptions)
      }

      on<ChannelEvent.ResumeInstallation> { event ->
        ChannelState.Installing(
          event.channel,
          this.tool as EphemeralTool,
          this.changeOptions,
          event.build,
          event.unpackedDirectory,
          event.stage,
        )
      }
    }

    // Success takes the channel, tool and change options from the event. Failure keeps this
    // state's instance and records the error.
    state<ChannelState.Preinstalling> {
      on<ChannelEvent.Preinstalled> { event ->
        ChannelState.Idle(event.channel, event.tool, event.changeOptions)
      }

      on<ChannelEvent.Failed> { event ->
        ChannelState.InstallationUnsuccessful(this.channel, this.tool, event.error)
      }
    }

    // The first step of a full update or fresh install. The build comes from the request or from
    // `updateTo`.
    state<ChannelState.Downloading> {
      // `single()` requires exactly one downloaded file; zero or several files make it throw.
      on<ChannelEvent.Downloaded> { event ->
        ChannelState.Verifying(this.channel, this.tool, this.changeOptions, this.build, event.files.single())
      }

      on<ChannelEvent.InstallFailed> { event ->
        this.abortInstallation(event.reason)
      }

      on<ChannelEvent.Request.Cancel> {
        // Cancel is accepted from each download, verify, unpack and patch step.
        this.cancelInstallation()
      }

      on<ChannelEvent.ToolInstanceChanged> { event ->
        //abort current install operation if set of filters changed since install was requested
        if(event.toolInstance.channel.updateFilter != this.channel.updateFilter) {
          // A changed update filter means the build requested earlier may no longer be wanted. For
          // example, the user may have skipped it. The download is abandoned for a refresh.
          ChannelState.Refreshing(event.toolInstance.channel, event.toolInstance.tool, this.changeOptions)
        } else {
          // An unchanged filter keeps downloading the same build under the new instance.
          ChannelState.Downloading(event.toolInstance.channel, event.toolInstance.tool as EphemeralTool, this.changeOptions, this.build)
        }
      }
    }

    // Verifies the one downloaded file before it is unpacked.
    state<ChannelState.Verifying> {
      on<ChannelEvent.VerificationFailed> {
        // Failed verification becomes `UpdateFailed` or `InstallationUnsuccessful`, depending on
        // the tool kind, with reason `VerificationFailed`. This differs from the backup and patch
        // paths, which fall back to downloading.
        this.abortInstallation(FailedUpdate.Reason.Failed.VerificationFailed)
      }

      on<ChannelEvent.Request.Cancel> {
        this.cancelInstallation()
      }

      on<ChannelEvent.VerificationSuccessful> {
        // Passes the verified file on for unpacking; the build and change options are unchanged.
        ChannelState.Unpacking(this.channel, this.tool, this.changeOptions, this.build, this.file)
      }

      on<ChannelEvent.ToolInstanceChanged> { event ->
        ChannelState.Verifying(
          event.toolInstance.channel,
          event.toolInstance.tool as EphemeralTool,
          this.changeOptions,
          this.build,
          this.file
        )
      }
    }

    // Unpacking leads to either a self-update or an eligibility check for instant update.
    state<ChannelState.Unpacking> {
      on<ChannelEvent.InstallFailed> { event ->
        this.abortInstallation(event.reason)
      }

      on<ChannelEvent.Request.Cancel> {
        this.cancelInstallation()
      }

      on<ChannelEvent.Unpacked> { event ->
        if (this.tool.toolId == WellKnownApplications.toolbox)
        {
          // Only the Toolbox App itself takes this path. Its unpacked update is not installed here
          // but parked until the user acts or the app is in the background.
          Logger.info("Toolbox App ${this.build.version.name} is downloaded. Awaiting user action or background state to install.")
          // `true` is the `proceedOnceInBackground` flag. After a failed self-update with
          // auto-update off, the pending state is re-entered with `false` instead.
          ChannelState.SelfUpdatePending(
            this.channel,
            this.tool as InstalledTool,
            this.changeOptions,
            this.build,
            event.directory,
            true
          )
        } else {
          // Every other tool checks whether it can be updated instantly. The patch path joins here
          // after `PatchingSuccessful`.
          ChannelState.CheckingInstantUpdateEligibility(
            this.channel,
            this.tool,
            this.changeOptions,
            this.build,
            event.directory,
          )
        }
      }

      on<ChannelEvent.ToolInstanceChanged> { event ->
        ChannelState.Unpacking(
          event.toolInstance.channel,
          event.toolInstance.tool as EphemeralTool,
          this.changeOptions,
          this.build,
          this.file
        )
      }
    }

    // Verifies an existing backup directory of the downgrade target instead of downloading it.
    state<ChannelState.BackupVerifying> {
      on<ChannelEvent.VerificationFailed> {
        // A bad backup is not treated as a failure; the build is downloaded instead.
        ChannelState.Downloading(this.channel, this.tool as EphemeralTool, this.changeOptions, this.build)
      }

      on<ChannelEvent.VerificationSuccessful> {
        // A verified backup is installed directly from its directory, skipping the unpack step.
        ChannelState.Installing(
          this.channel,
          this.tool as EphemeralTool,
          this.changeOptions,
          this.build,
          this.backupDirectory
        )
      }

      on<ChannelEvent.Request.Cancel> {
        this.cancelInstallation()
      }

      on<ChannelEvent.ToolInstanceChanged> { event ->
        ChannelState.BackupVerifying(
          event.toolInstance.channel,
          event.toolInstance.tool,
          this.changeOptions,
          this.build,
          this.backupDirectory
        )
      }
    }

    // Splits on the event: `Eligible` continues with the event's tool and updated instance, and
    // `NotEligible` installs normally from the unpacked directory.
    state<ChannelState.CheckingInstantUpdateEligibility> {
      on<ChannelEvent.Eligible> { event ->
        ChannelState.PreparingForInstantUpdate(
          this.channel,
          event.tool,
          this.changeOptions,
          this.build,
          event.updatedToolInstance,
        )
      }

      on<ChannelEvent.NotEligible> {
        // The normal install path uses the directory produced by unpacking or patching.
        ChannelState.Installing(
          this.channel,
          this.tool,
          this.changeOptions,
          this.build,
          this.unpackedToolDirectory
        )
      }
    }

    // No working copies exist yet at this step, so a failure passes an empty discard list. Cancel
    // goes through the shared abort path instead.
    state<ChannelState.PreparingForInstantUpdate> {
      // The event supplies the updated instance and splits the working copies into those to apply
      // and those to discard.
      on<ChannelEvent.PreparedForInstantUpdate> { event ->
        ChannelState.ConfiguringForInstantUpdate(
          this.channel,
          this.tool,
          this.changeOptions,
          this.build,
          event.updatedToolInstance,
          event.workingCopiesToApply,
          event.workingCopiesToDiscard
        )
      }

      on<ChannelEvent.InstantUpdateFailed> { event ->
        ChannelState.CancelingInstantUpdate(
          this.channel,
          this.tool,
          this.changeOptions,
          this.build,
          event.unpackedToolDirectory,
          workingCopiesToDiscard = emptyList(),
          reason = event.reason,
        )
      }

      on<ChannelEvent.Request.Cancel> {
        this.cancelInstallation()
      }
    }

    // From here on, failure and cancel discard all working copies, both those meant to be applied
    // and those meant to be discarded.
    state<ChannelState.ConfiguringForInstantUpdate> {
      // The pending instant update starts with `UninstallResult.Success`. A later
      // `UninstallFailed` replaces that reason without leaving the pending state.
      on<ChannelEvent.Completed> { event ->
        ChannelState.PendingInstantUpdate(
          this.channel,
          this.tool,
          this.changeOptions,
          this.build,
          ToolInstance(event.channel, event.tool),
          this.workingCopiesToApply,
          this.workingCopiesToDiscard,
          UninstallResult.Success,
        )
      }

      on<ChannelEvent.InstantUpdateFailed> { event ->
        ChannelState.CancelingInstantUpdate(
          this.channel,
          this.tool,
          this.changeOptions,
          this.build,
          event.unpackedToolDirectory,
          workingCopiesToDiscard = this.workingCopiesToApply + this.workingCopiesToDiscard,
          reason = event.reason,
        )
      }

      on<ChannelEvent.Request.Cancel> {
        // User cancel passes no unpacked directory and uses reason `Cancelled`.
        ChannelState.CancelingInstantUpdate(
          this.channel,
          this.tool,
          this.changeOptions,
          this.build,
          unpackedToolDirectory = null,
          workingCopiesToDiscard = this.workingCopiesToApply + this.workingCopiesToDiscard,
          reason = FailedUpdate.Reason.Cancelled,
        )
      }
    }

    // Holds a prepared instant update until an update request arrives.
    state<ChannelState.PendingInstantUpdate> {
      // Carries everything prepared so far into the step that performs the swap.
      on<ChannelEvent.Request.Update> {
        ChannelState.PerformingInstantUpdate(
          this.channel,
          this.tool,
          this.changeOptions,
          this.build,
          this.updatedToolInstance,
          this.workingCopiesToApply,
          this.workingCopiesToDiscard,
        )
      }

      on<ChannelEvent.UninstallFailed> { event ->
        this.copy(reason = event.reason)
      }

      on<ChannelEvent.InstantUpdateFailed> { event ->
        ChannelState.CancelingInstantUpdate(
          this.channel,
          this.tool,
          this.changeOptions,
          this.build,
          null,
          workingCopiesToDiscard = this.workingCopiesToApply + this.workingCopiesToDiscard,
          reason = event.reason,
        )
      }
    }

    // A successful instant update is followed by a refresh under the installed instance.
    state<ChannelState.PerformingInstantUpdate> {
      on<ChannelEvent.Installed> { event ->
        ChannelState.Refreshing(event.toolInstance.channel, event.toolInstance.tool, this.changeOptions)
      }

      on<ChannelEvent.InstantUpdateFailed> { event ->
        ChannelState.CancelingInstantUpdate(
          this.channel,
          this.tool,
          this.changeOptions,
          this.build,
          null,
          workingCopiesToDiscard = this.workingCopiesToApply + this.workingCopiesToDiscard,
          reason = event.reason,
        )
      }

      on<ChannelEvent.Request.Cancel> {
        // Cancel is still accepted while the update runs, with the same discard-all rule.
        ChannelState.CancelingInstantUpdate(
          this.channel,
          this.tool,
          this.changeOptions,
          this.build,
          null,
          workingCopiesToDiscard = this.workingCopiesToApply + this.workingCopiesToDiscard,
          reason = FailedUpdate.Reason.Cancelled,
        )
      }
    }

    // Undoes an instant update. An `Unpacked` event sends the build down the regular install path;
    // `InstallFailed` aborts it as a failed update or install.
    state<ChannelState.CancelingInstantUpdate> {
      on<ChannelEvent.Unpacked> { event ->
        ChannelState.Installing(
          this.channel,
          this.tool as EphemeralTool,
          this.changeOptions,
          this.build,
          event.directory
        )
      }

      on<ChannelEvent.InstallFailed> { event ->
        this.abortInstallation(event.reason)
      }
    }

    // The final install step. Failures leave an installed tool in `UpdatePending` so the update
    // can be retried, while a new install ends as unsuccessful.
    state<ChannelState.Installing> {
      // The failure explanation is localized with `Gettext.fallback` into an
      // `UninstallResult.Blocked` reason for an installed tool. A new install keeps the
      // explanation as it is.
      on<ChannelEvent.InstallFailed> { event ->
        when (this.tool) {
          is InstalledTool ->
            ChannelState.UpdatePending(
              this.channel,
              this.tool,
              this.changeOptions,
              this.build,
              this.unpackedDirectory,
              reason = UninstallResult.Blocked(event.reason.explanation.localize(Gettext.fallback))
            )

          is InstallingTool ->
            ChannelState.InstallationUnsuccessful(
              this.channel,
              this.tool,
              error = event.reason.explanation
            )
        }
      }

      on<ChannelEvent.UninstallFailed> { event ->
        when (this.tool) {
          is InstalledTool ->
            ChannelState.UpdatePending(
              this.channel,
              this.tool,
              this.changeOptions,
              this.build,
              this.unpackedDirectory,
              reason = event.reason
            )

          is InstallingTool ->
            ChannelState.InstallationUnsuccessful(
              this.channel,
              this.tool,
              error = event.reason.toLocalizableString(this.tool.toolName)
            )
        }
      }

      on<ChannelEvent.Request.Cancel> {
        // todo: make sure the installation is cancelled properly - file system (it may leave no trace), process (it may leave a process)
        this.cancelInstallation()
      }

      on<ChannelEvent.Copied> { event ->
        val newHistoryBuilds = if(event.channel.history.toolBuilds.drop(1).firstOrNull() == this.build) {
          // If the second history entry of the reported channel is already this build, that
          // history minus its first entry is used.
          event.channel.history.toolBuilds.drop(1)
        } else {
          // Otherwise this build is placed in front of at most nine entries of the pre-install
          // history, so the list holds at most ten. For example, with twelve old entries, the new
          // list is this build plus the first nine.
          listOf(this.build) + this.channel.history.toolBuilds.take(9)
        }

        // Removes any backup entry whose directory is the one this build was installed from.
        val backupOptions = event.channel.backupOptions.copy(
            entries = event.channel.backupOptions.entries.filterNot {
            // Compares by directory only; entries for other directories are kept.
            it.directory == this.unpackedDirectory
          }.toSet()
        )

        // A fresh install goes to post-install configuration. An update goes to post-update
        // configuration, which also removes this build's id from the skipped list and keeps the
        // pre-update instance for reference.
        when (this.tool) {
          is InstallingTool ->
            ChannelState.ConfiguringAfterInstall(
              event.channel.copy(
                backupOptions = backupOptions,
                history = event.channel.history.copy(
                  toolBuilds = newHistoryBuilds
                )
              ),
              event.tool,
              this.changeOptions
            )
          is InstalledTool ->
            ChannelState.ConfiguringAfterUpdate(
              event.channel.copy(
                updateFilter = this.channel.updateFilter.copy(
                  skipped = ((this.channel.updateFilter.skipped - this.build.build.id).toMutableList())
                ),
                backupOptions = backupOptions,
                history = event.channel.history.copy(
                toolBuilds = newHistoryBuilds
              )),
              event.tool,
              this.changeOptions,
              ToolInstance(this.channel, this.tool)
            )
        }
      }

      on<ChannelEvent.ToolInstanceChanged> { event ->
        this.copy(
          channel = event.toolInstance.channel,
          tool = event.toolInstance.tool as EphemeralTool
        )
      }
    }

    // Only a failure leaves this state here. The outcome depends on whether the channel updates
    // automatically.
    state<ChannelState.SelfUpdate> {
      on<ChannelEvent.Failed> {
        // Turning off `autoUpdate` on the channel stops automatic retries of the failing
        // self-update. Without auto-update, the unpacked update stays pending for the user.
        if (this.channel.autoUpdate) {
          // if self-update fails and automatic update is enabled, postpone automatic updates
          val channel = this.channel.copy(autoUpdate = false)
          ChannelState.Idle(channel, this.tool as InstalledTool, this.changeOptions)
        } else {
          // otherwise let’s give the user a chance to fix conditions for self-update
          ChannelState.SelfUpdatePending(
            this.channel,
            this.tool as InstalledTool,
            this.changeOptions,
            this.build,
            this.unpackedDirectory,
            false
          )
        }
      }
    }

    // Parks an unpacked Toolbox App update. The build and unpacked directory are carried unchanged
    // through every refresh below.
    state<ChannelState.SelfUpdatePending> {
      on<ChannelEvent.WaitForUserAction> {
        // keep waiting
        this
      }

      on<ChannelEvent.Request.Update> {
        // A user request applies the parked self-update at once.
        Logger.info("User initiated installation of Toolbox App ${this.build.version.name}, starting applying the update...")
        ChannelState.SelfUpdate(
          this.channel,
          this.tool,
          this.changeOptions,
          this.build,
          this.unpackedDirectory,
        )
      }

      on<ChannelEvent.ToolInstanceChanged> { event ->
        ChannelState.RefreshingPendingSelfUpdate(
          event.toolInstance.channel,
          event.toolInstance.tool,
          this.changeOptions,
          this.build,
          this.unpackedDirectory,
          this.proceedOnceInBackground
        )
      }

      on<ChannelEvent.Refresh> {
        // Refreshing keeps the pending update's build, directory and background flag.
        ChannelState.RefreshingPendingSelfUpdate(
          this.channel,
          this.tool,
          this.changeOptions,
          this.build,
          this.unpackedDirectory,
          this.proceedOnceInBackground,
        )
      }
    }

    // Ends with `Completed`, which returns to the pending state with the refreshed instance, or
    // with `Refreshed`, which cancels the pending update and its directory. A user update request
    // can still apply it during the refresh.
    state<ChannelState.RefreshingPendingSelfUpdate> {
      on<ChannelEvent.ToolInstanceChanged> { event ->
        ChannelState.RefreshingPendingSelfUpdate(
          event.toolInstance.channel,
          event.toolInstance.tool,
          this.changeOptions,
          this.build,
          this.directory,
          this.proceedOnceInBackground
        )
      }

      on<ChannelEvent.Completed> { event ->
        ChannelState.SelfUpdatePending(
          event.channel,
          event.tool,
          this.changeOptions,
          this.build,
          this.directory,
          this.proceedOnceInBackground
        )
      }

      on<ChannelEvent.Refreshed> { event ->
        ChannelState.CancellingPendingUpdate(
          event.toolInstance.channel,
          event.toolInstance.tool,
          event.changeOptions,
          this.directory
        )
      }

      on<ChannelEvent.Request.Update> {
        // Same transition as from `SelfUpdatePending`, using this state's directory.
        Logger.info("User initiated installation of Toolbox App ${this.build.version.name}, starting applying the update...")
        ChannelState.SelfUpdate(
          this.channel,
          this.tool,
          this.changeOptions,
          this.build,
          this.directory,
        )
      }
    }

    // Every outcome of post-install configuration, including failure and cancel, ends in a refresh
    // so the settings show.
    state<ChannelState.ConfiguringAfterInstall> {
      on<ChannelEvent.Failed> {
        // show the setting after installation is over
        ChannelState.Refreshing(this.channel, this.tool, this.changeOptions)
      }

      on<ChannelEvent.Request.Cancel> {
        // show the settings after installation is over
        ChannelState.Refreshing(this.channel, this.tool, this.changeOptions)
      }

      on<ChannelEvent.Installed> { event ->
        // show the settings after installation is over
        ChannelState.Refreshing(event.toolInstance.channel, event.toolInstance.tool, this.changeOptions)
      }

      on<ChannelEvent.ToolInstanceChanged> { event ->
        //forces reconfiguration since installation may have changed
        ChannelState.ConfiguringAfterInstall(
          event.toolInstance.channel,
          event.toolInstance.tool,
          this.changeOptions
        )
      }
    }

    // Same handling as after install: failure, cancel and success all refresh, and an instance
    // change restarts configuration.
    state<ChannelState.ConfiguringAfterUpdate> {
      on<ChannelEvent.Failed> {
        // show the setting after update is over
        ChannelState.Refreshing(this.channel, this.tool, this.changeOptions)
      }

      on<ChannelEvent.Request.Cancel> {
        // show the settings after update is over
        ChannelState.Refreshing(this.channel, this.tool, this.changeOptions)
      }

      on<ChannelEvent.Installed> { event ->
        // show the settings after update is over
        ChannelState.Refreshing(event.toolInstance.channel, event.toolInstance.tool, this.changeOptions)
      }

      on<ChannelEvent.ToolInstanceChanged> { event ->
        ChannelState.ConfiguringAfterUpdate(
          event.toolInstance.channel,
          event.toolInstance.tool,
          this.changeOptions,
          this.toToolInstance()
        )
      }
    }

    // Holds an unpacked update whose install was blocked, together with the blocking reason.
    state<ChannelState.UpdatePending> {
      on<ChannelEvent.Request.Update> {
        // Retries the blocked install from the same unpacked directory.
        ChannelState.Installing(
          this.channel,
          this.tool as EphemeralTool,
          this.changeOptions,
          this.build,
          this.directory,
        )
      }

      on<ChannelEvent.ToolInstanceChanged> { event ->
        ChannelState.RefreshingPendingToolUpdate(
          event.toolInstance.channel,
          event.toolInstance.tool,
          this.changeOptions,
          this.build,
          this.directory,
          this.reason
        )
      }

      on<ChannelEvent.UninstallFailed> { event ->
        ChannelState.UpdatePending(
          this.channel,
          this.tool,
          this.changeOptions,
          this.build,
          this.directory,
          reason = event.reason
        )
      }

      on<ChannelEvent.Failed> {
        // show the current settings and version
        ChannelState.Refreshing(this.channel, this.tool, this.changeOptions)
      }

      on<ChannelEvent.Refresh> {
        // Refreshing carries the build, directory and blocking reason along, as with the
        // self-update variant.
        ChannelState.RefreshingPendingToolUpdate(
          this.channel,
          this.tool,
          this.changeOptions,
          this.build,
          this.directory,
          this.reason
        )
      }

      on<ChannelEvent.Request.Cancel> {
        // Cancel hands the unpacked directory to the cancelling step.
        ChannelState.CancellingPendingUpdate(
          this.channel,
          this.tool,
          this.changeOptions,
          this.directory
        )
      }
    }

    // Like the self-update variant: `Completed` restores `UpdatePending` with the refreshed
    // instance, and `Refreshed` cancels the pending update.
    state<ChannelState.RefreshingPendingToolUpdate> {
      on<ChannelEvent.ToolInstanceChanged> { event ->
        ChannelState.RefreshingPendingToolUpdate(
          event.toolInstance.channel,
          event.toolInstance.tool,
          this.changeOptions,
          this.build,
          this.directory,
          this.reason
        )
      }

      on<ChannelEvent.Completed> { event ->
        ChannelState.UpdatePending(
          event.channel,
          event.tool,
          this.changeOptions,
          this.build,
          this.directory,
          this.reason
        )
      }

      on<ChannelEvent.Refreshed> { event ->
        ChannelState.CancellingPendingUpdate(
          event.toolInstance.channel,
          event.toolInstance.tool,
          event.changeOptions,
          this.directory
        )
      }
    }

    // Waits for the pending update to be discarded, then refreshes under the instance reported by
    // `Completed`.
    state<ChannelState.CancellingPendingUpdate> {
      on<ChannelEvent.Completed> { event ->
        ChannelState.Refreshing(
          event.channel,
          event.tool,
          this.changeOptions
        )
      }

      on<ChannelEvent.Request.Cancel> {
        // A second cancel while cancelling changes nothing.
        this
      }
    }

    // The patch counterpart of `Downloading`; a failure falls back to a full download of the same
    // build.
    state<ChannelState.PatchDownloading> {
      // Pairs each patch with a downloaded file by position; `zip` stops at the shorter of the two
      // lists.
      on<ChannelEvent.Downloaded> { event ->
        ChannelState.PatchVerifying(this.channel, this.tool, this.changeOptions, this.build, this.patches.patches.zip(event.files))
      }
      on<ChannelEvent.Failed> {
        // A failed patch download is not final; the full build is downloaded instead.
        ChannelState.Downloading(this.channel, this.tool, this.changeOptions, this.build)
      }
      on<ChannelEvent.Request.Cancel> {
        this.cancelInstallation()
      }
      on<ChannelEvent.ToolInstanceChanged> { event ->
        //abort current install operation if set of filters changed since install was requested
        if(event.toolInstance.channel.updateFilter != this.channel.updateFilter) {
          // Same rule as in `Downloading`: a changed update filter abandons the patch download for
          // a refresh.
          ChannelState.Refreshing(event.toolInstance.channel, event.toolInstance.tool, this.changeOptions)
        } else {
          ChannelState.PatchDownloading(event.toolInstance.channel, event.toolInstance.tool, this.changeOptions, this.build, this.patches)
        }
      }
    }

    // Verifies the downloaded patch files; failure switches to a full download.
    state<ChannelState.PatchVerifying> {
      on<ChannelEvent.VerificationFailed> {
        // Patch verification failure is retried as a full download, unlike the full-download path,
        // which aborts.
        ChannelState.Downloading(this.channel, this.tool, this.changeOptions, this.build)
      }
      on<ChannelEvent.Request.Cancel> {
        this.cancelInstallation()
      }
      on<ChannelEvent.VerificationSuccessful> {
        // Verified patches go on to patching, with the same build.
        ChannelState.Patching(this.channel, this.tool, this.changeOptions, this.build, this.patches)
      }
      on<ChannelEvent.ToolInstanceChanged> { event ->
        ChannelState.PatchVerifying(event.toolInstance.channel, event.toolInstance.tool, this.changeOptions, this.build, this.patches)
      }
    }

    // Patching failure falls back to a full download. Success joins the full-download path at the
    // instant-update eligibility check.
    state<ChannelState.Patching> {
      on<ChannelEvent.PatchingFailed> {
        ChannelState.Downloading(this.channel, this.tool, this.changeOptions, this.build)
      }
      on<ChannelEvent.PatchingSuccessful> { event ->
        ChannelState.CheckingInstantUpdateEligibility(this.channel, this.tool, this.changeOptions, this.build, event.directory)
      }
      on<ChannelEvent.Request.Cancel> {
        this.cancelInstallation()
      }
      on<ChannelEvent.ToolInstanceChanged> { event ->
        ChannelState.Patching(event.toolInstance.channel, event.toolInstance.tool, this.changeOptions, this.build, this.patches)
      }
    }

    // Applies a configurator to the tool. Only `Completed` adopts the event's instance; failure
    // and cancel return to Idle with the current one.
    state<ChannelState.ApplyingConfigurator> {
      on<ChannelEvent.Completed> { event ->
        ChannelState.Idle(event.channel, event.tool, this.changeOptions)
      }

      on<ChannelEvent.Failed> {
        ChannelState.Idle(this.channel, this.tool, this.changeOptions)
      }

      on<ChannelEvent.Request.Cancel> {
        ChannelState.Idle(this.channel, this.tool, this.changeOptions)
      }

      on<ChannelEvent.ToolInstanceChanged> { event ->
        ChannelState.ApplyingConfigurator(event.toolInstance.channel, event.toolInstance.tool, this.changeOptions, this.configurator)
      }
    }

    // Waits for the tool to be closed before a configurator is applied.
    state<ChannelState.ConfigurationPending> {
      on<ChannelEvent.ConfigurationOnClosedToolRequired> { event ->
        // if purpose is not changed, ignore request
        if(this.terminator.isTerminationPurposeEqual(event.terminator)) {
          this
        } else {
          ChannelState.ConfigurationPending(this.channel, this.tool, this.changeOptions, event.terminator, event.configurator)
        }
      }

      on<ChannelEvent.ToolInstanceChanged> { event ->
        ChannelState.ConfigurationPending(event.toolInstance.channel, event.toolInstance.tool, this.changeOptions, this.terminator, this.configurator)
      }

      on<ChannelEvent.Completed> {
        // `Completed` moves to actually applying the stored configurator.
        ChannelState.ApplyingConfigurator(this.channel, this.tool, this.changeOptions, this.configurator)
      }

      on<ChannelEvent.Failed> {
        ChannelState.Idle(this.channel, this.tool, this.changeOptions)
      }

      on<ChannelEvent.Request.Cancel> {
        ChannelState.Idle(this.channel, this.tool, this.changeOptions)
      }
    }

    // Resetting settings ends only through `Completed`.
    state<ChannelState.ResettingSettings> {
      on<ChannelEvent.Completed> { event ->
        ChannelState.Idle(event.channel, event.tool, this.changeOptions)
      }
    }

    // Uninstalling ends as `Uninstalled`, or back in Idle if the uninstall fails.
    state<ChannelState.Uninstalling> {
      on<ChannelEvent.Uninstalled> {
        // `Uninstalled` drops the change options and keeps only the channel and tool.
        ChannelState.Uninstalled(this.channel, this.tool)
      }

      on<ChannelEvent.UninstallFailed> {
        // A failed uninstall leaves the tool in Idle, where it can be retried.
        ChannelState.Idle(this.channel, this.tool, this.changeOptions)
      }

      on<ChannelEvent.ToolInstanceChanged> {
        // silently ignore, there is only one user action available during uninstall - trash button (and it is disabled during uninstall),
        // it’s not sufficient because, ToolInstanceChanged event can come in the chain of refresh events, which can happen several times during uninstalling process,
        // so if we want to prevent uninstall methods getting the previous tool instance, we need to allow to change tool instance in uninstall method
        this
      }
    }

    // Only a postponement leaves `UpdateFailed` here. The failed update is recorded in the
    // channel's update filter before refreshing.
    state<ChannelState.UpdateFailed> {
      on<ChannelEvent.UpdatePostponed> { event ->
        // if update is postponed, trigger refresh of tool instance, so the update filter is updated
        val channel = this.channel.copy(updateFilter = this.channel.updateFilter.copy(failedUpdate = event.failedUpdate))
        ChannelState.Refreshing(channel, this.tool, this.changeOptions)
      }
    }
  }

/**
 * Chooses the first step of an update from Idle. A non-null update is ignored with a warning when
 * the change options are not ready to apply. Otherwise a null update keeps this state; with
 * `checkForUpdates` the next step is `CheckingForUpdates`; a `Full` update goes to `Downloading`;
 * and `Patches` goes to `PatchDownloading`. Any other `ToolUpdate` throws
 * `NoWhenBranchMatchedException`.
 */
private fun ChannelState.Idle.updateTo(updateMethod: ToolUpdate?, checkForUpdates: Boolean = false): ChannelState =
  when {
    // Checked first, so a not-ready status blocks every update kind. A null update passes this
    // branch and stays unchanged below anyway.
    updateMethod != null && !this.changeOptions.isReadyToApply -> {
      Logger.warn("Request to update '${this.channel.installationDirectory}' to build=${updateMethod.build.build.id} is ignored, because tool status is ${changeOptions.status}")

      this
    }
    // The two remaining branches choose the same next state and differ only in what they log.
    this.channel.history.toolBuilds.isEmpty() -> {
      when {
        // An empty history is logged as a warning for every tool except the Toolbox App itself.
        this.tool.toolId != WellKnownApplications.toolbox -> Logger.warn("Channel history is empty for ${this.channel.displayNameWithVersion(this.tool)}, downgrade will not be possible")
      }

      when {
        // No update available: stay Idle.
        updateMethod == null -> this
        // Checked before the update type, so a patch update also goes through `CheckingForUpdates`
        // and keeps only the target build there. When the check ends, `Refreshed` calls this
        // function again with fresh options and no flag.
        checkForUpdates -> ChannelState.CheckingForUpdates(this.channel, this.tool, this.changeOptions, updateMethod.build)
        updateMethod is ToolUpdate.Full -> ChannelState.Downloading(
          this.channel,
          this.tool,
          this.changeOptions,
          updateMethod.build
        )
        updateMethod is ToolUpdate.Patches -> ChannelState.PatchDownloading(
          this.channel,
          this.tool,
          this.changeOptions,
          updateMethod.build,
          updateMethod.patches
        )
        else -> throw NoWhenBranchMatchedException()
      }
    }
    else -> {
      // A non-empty history is logged at info level, regardless of the tool.
      Logger.info("Channel history is not empty for ${this.channel.displayNameWithVersion(this.tool)}, downgrade will be possible")

      when {
        updateMethod == null -> this
        checkForUpdates -> ChannelState.CheckingForUpdates(this.channel, this.tool, this.changeOptions, updateMethod.build)
        updateMethod is ToolUpdate.Full -> ChannelState.Downloading(
          this.channel,
          this.tool,
          this.changeOptions,
          updateMethod.build
        )
        updateMethod is ToolUpdate.Patches -> ChannelState.PatchDownloading(
          this.channel,
          this.tool,
          this.changeOptions,
          updateMethod.build,
          updateMethod.patches
        )
        else -> throw NoWhenBranchMatchedException()
      }
    }
  }

/**
 * Ends an install or update attempt from any state that has a target build. An installed tool gets
 * `UpdateFailed` with the build and reason kept. A tool being installed gets
 * `InstallationUnsuccessful` with the failure's explanation, or the localized "Canceled" text when
 * the reason is not a `FailedUpdate.Reason.Failed`.
 */
private fun ChannelState.HasTargetBuild.abortInstallation(reason: FailedUpdate.Reason): ChannelState =
  when (this.tool) {
    is InstalledTool ->
      ChannelState.UpdateFailed(
        this.channel,
        this.tool,
        this.changeOptions,
        this.build,
        reason,
      )

    is InstallingTool ->
      ChannelState.InstallationUnsuccessful(this.channel, this.tool, (reason as? FailedUpdate.Reason.Failed)?.explanation ?: trl("Canceled"))
  }

/**
 * For example, cancelling a download of an installed tool yields `UpdateFailed` with reason
 * `Cancelled`, while cancelling a fresh install yields `InstallationUnsuccessful` with the
 * "Canceled" text.
 */
private fun ChannelState.HasTargetBuild.cancelInstallation(): ChannelState {
  return abortInstallation(FailedUpdate.Reason.Cancelled)
}
