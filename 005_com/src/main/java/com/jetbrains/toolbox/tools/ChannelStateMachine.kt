/*
 * Builds the transition table that drives one tool channel through its lifecycle: first install,
 * refresh, full or patch-based update, instant update, self-update, downgrade from backup,
 * deferred configuration and uninstall. Each state block maps an event type to a function that
 * takes the current state and the event and returns the next state. Channel, tool and
 * changeOptions are carried from state to state. The download pipeline also carries the target
 * build, files and directories through Downloading, Verifying, Unpacking and Installing. The
 * private helpers updateTo, abortInstallation and cancelInstallation are shared by several blocks,
 * so the same request gives the same outcome wherever it arrives.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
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
import org.tinylog.kotlin.Logger

/**
 * Returns a machine that starts at initial. The builder also receives
 * ChannelEvent.MultiQueueable::class next to the four type parameters; how queueable events are
 * held back or merged is decided inside StateMachine, not here.
 */
fun channelStateMachine(initial: State): StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable> {

  // Inside apply, each state<S> call registers handlers with on<E>. A handler gets the current
  // state already typed as S and the event typed as E, and returns the next state. Returning the
  // incoming state object leaves the machine where it is.
  return StateMachine.Builder<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>(
    initial,
    ChannelEvent.MultiQueueable::class
  ).apply {
    // When the Install request arrives, the download starts from the channel, tool and build taken
    // from the event, not from the state. Only the tool survives into PrepareInstallationFailed,
    // together with the event's error.
    state<State.PrepareInstallation> {
      on<ChannelEvent.Request.Install> { state, ev ->
        ChannelState.Downloading(
          channel = ev.channel,
          tool = ev.tool,
          changeOptions = ev.changeOptions,
          build = ev.build
        )
      }
      on<ChannelEvent.Failed> { state, ev ->
        State.PrepareInstallationFailed(
          tool = state.tool,
          error = ev.error
        )
      }
    }

    // Idle is the hub of the table: every user request (update, downgrade, uninstall, reset,
    // configuration) in this block starts from here. Most paths eventually come back here through
    // Refreshing or ApplyingConfigurator.
    state<ChannelState.Idle> {

      on<ChannelEvent.ToolInstanceChanged> { state, event ->
        if (event.toolInstance.channel == state.channel && event.toolInstance.tool == state.tool) {
          // Returning the same instance means nothing changed. A difference in any field of
          // channel or tool, such as a changed updateFilter, takes the refresh branch and keeps
          // the current changeOptions.
          state
        } else {
          // if the tool or the channel have changed, refresh
          ChannelState.Refreshing(
            channel = event.toolInstance.channel,
            tool = event.toolInstance.tool,
            changeOptions = state.changeOptions
          )
        }
      }

      on<ChannelEvent.ToolInstanceChangeRequired> { state, event ->
        val updatedToolInstance = event.update(state.toToolInstance())
        // event.update maps the current instance to a new one. Only its channel and tool are
        // copied back, so the machine stays Idle with changeOptions untouched and no refresh is
        // triggered.
        state.copy(
          channel = updatedToolInstance.channel,
          tool = updatedToolInstance.tool,
        )
      }

      on<ChannelEvent.Refresh> { state, _ ->
        ChannelState.Refreshing(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions
        )
      }

      on<ChannelEvent.ConfigurationRequired> { state, ev ->
        ChannelState.ApplyingConfigurator(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions,
          ev.configurator,
        )
      }

      on<ChannelEvent.ConfigurationOnClosedToolRequired> { state, ev ->
        ChannelState.ConfigurationPending(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions,
          terminator = ev.terminator,
          configurator = ev.configurator
        )
      }

      on<ChannelEvent.Completed> { state, _ -> state }

      on<ChannelEvent.Request.Update> { state, _ ->
        updateTo(
          state,
          state.changeOptions.update,
          checkForUpdates = true,
        )
      }

      on<ChannelEvent.Request.UpdateToSkipped> { state, _ ->
        val skippedUpdate = state.changeOptions.skippedUpdate
        // skippedUpdate may be null. In that case updateTo reaches its null branch and returns
        // this Idle state unchanged, so asking to install a skipped update when none is recorded
        // is a no-op. Unlike Request.Update above, this path passes checkForUpdates as false, so a
        // non-null update starts downloading at once.
        updateTo(state, skippedUpdate)
      }

      on<ChannelEvent.Request.UpdateTo> { state, ev ->
        updateTo(state, ToolUpdate.Full(ev.toolBuild))
      }

      on<ChannelEvent.Request.Downgrade> { state, _ ->

        /*
         * Instruct Channel to skip such update.
         * Channel still receive new info but should not report such updates.
         * Also this update will extend updateFilter
         */
        val downgrade = state.changeOptions.downgrade ?: return@on state
        // The build being left is added to the skipped list so the channel stops offering it
        // again. For example, skipped [A] with current build B becomes [A, B]. When
        // changeOptions.downgrade was null, the handler has already returned the unchanged state
        // on the line above.
        val newChannel = state.channel.copy(
          updateFilter = state.channel.updateFilter.run {
            // run makes the filter the receiver, so copy here is the filter's copy. The sum builds
            // a new list, which is then turned into the mutable list the filter stores.
            copy(skipped = (state.channel.updateFilter.skipped + state.tool.buildNumber).toMutableList())
          }
        )

        // A backup matches when its buildNumber equals the downgrade target's build id. The first
        // matching entry wins, and the result is null when no entry matches or there are no
        // entries.
        val backupDirectory = state.channel.backupOptions.entries
          .firstOrNull { it.buildNumber == downgrade.build.build.id }?.directory

        // Both branches carry newChannel, so the extended skip list is kept whether the target
        // comes from a backup or from a fresh download. A backup that later fails verification
        // falls back to Downloading in the BackupVerifying block.
        if (backupDirectory != null) {
          ChannelState.BackupVerifying(
            channel = newChannel,
            tool = state.tool,
            changeOptions = state.changeOptions,
            build = downgrade.build,
            backupDirectory = backupDirectory,
          )
        } else {
          // no backup of the target build, download it instead
          ChannelState.Downloading(
            channel = newChannel,
            tool = state.tool as EphemeralTool,
            changeOptions = state.changeOptions,
            build = downgrade.build,
          )
        }
      }

      on<ChannelEvent.Request.Uninstall> { state, _ ->
        ChannelState.Uninstalling(state.channel, state.tool, state.changeOptions)
      }

      on<ChannelEvent.Request.ResetSettings> { state, _ ->
        ChannelState.ResettingSettings(state.channel, state.tool, state.changeOptions)
      }
    }

    // This state is entered only from Idle's Request.Update, through updateTo with checkForUpdates
    // set. Refreshed rebuilds an Idle with the freshly reported changeOptions and calls updateTo
    // again with checkForUpdates left false. A fresh update therefore goes straight to Downloading
    // or PatchDownloading, while a null update or options not ready to apply leave that new Idle.
    state<ChannelState.CheckingForUpdates> {
      on<ChannelEvent.Refreshed> { state, ev ->
        updateTo(
          ChannelState.Idle(state.channel, state.tool, ev.changeOptions),
          ev.changeOptions.update,
        )
      }

      on<ChannelEvent.Request.Cancel> { state, _ -> cancelInstallation(state) }
    }

    // Refreshing absorbs further Refresh and ToolInstanceChanged events by bumping requestNumber
    // instead of starting over. For example, two extra Refresh events move it from 0 to 2.
    // Refreshed then settles into Idle using only the event's instance and options.
    state<ChannelState.Refreshing> {
      on<ChannelEvent.Refresh> { state, _ ->
        state.copy(requestNumber = state.requestNumber + 1)
      }
      on<ChannelEvent.Refreshed> { _, ev ->
        ChannelState.Idle(
          channel = ev.toolInstance.channel,
          tool = ev.toolInstance.tool,
          changeOptions = ev.changeOptions
        )
      }

      on<ChannelEvent.DirectoryMissing> { state, _ ->
        ChannelState.Uninstalling(state.channel, state.tool, state.changeOptions, false)
      }

      on<ChannelEvent.ToolInstanceChanged> { state, event ->
        ChannelState.Refreshing(
          channel = event.toolInstance.channel,
          tool = event.toolInstance.tool,
          requestNumber = state.requestNumber + 1,
          changeOptions = state.changeOptions
        )
      }

    }

    // Initial acts on Recovery, Refresh and Detected only when the tool is an InstalledTool. For
    // any other tool, the state is returned unchanged and the event has no effect.
    state<ChannelState.Initial> {
      on<ChannelEvent.Recovery> { state, _ ->
        when (state.tool) {
          is InstalledTool -> ChannelState.Recovering(state.channel, state.tool, state.changeOptions)
          else -> state
        }
      }
      on<ChannelEvent.Refresh> { state, _ ->
        when (state.tool) {
          is InstalledTool -> ChannelState.Refreshing(state.channel, state.tool, state.changeOptions)
          else -> state
        }
      }
      on<ChannelEvent.Detected> { state, _ ->
        when (state.tool) {
          is InstalledTool -> ChannelState.ConfiguringAfterInstall(state.channel, state.tool, state.changeOptions)
          else -> state
        }
      }

      on<ChannelEvent.ToolInstanceChanged> { state, it ->
        when {
          // An identical channel and tool keep the current Initial. Otherwise a new Initial is
          // built from just the new channel and tool, without passing the current changeOptions.
          it.toolInstance.channel == state.channel && it.toolInstance.tool == state.tool -> state
          else -> ChannelState.Initial(it.toolInstance.channel, it.toolInstance.tool)
        }
      }
    }

    // When recovery fails, the channel drops to a plain refresh. ResumeInstallation re-enters
    // Installing with the channel, build, unpacked directory and stage reported by the event,
    // while tool and changeOptions come from the recovering state.
    state<ChannelState.Recovering> {
      on<ChannelEvent.Failed> { state, _ ->
        ChannelState.Refreshing(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions
        )
      }
      on<ChannelEvent.ResumeInstallation> { state, ev ->
        ChannelState.Installing(
          channel = ev.channel,
          tool = state.tool,
          changeOptions = state.changeOptions,
          build = ev.build,
          unpackedDirectory = ev.unpackedDirectory,
          stage = ev.stage
        )
      }
    }

    // Preinstalled replaces channel, tool and changeOptions wholesale with the event's values.
    // Failure records the event's error in InstallationUnsuccessful, which does not keep
    // changeOptions.
    state<ChannelState.Preinstalling> {
      on<ChannelEvent.Preinstalled> { _, ev ->
        ChannelState.Idle(
          channel = ev.channel,
          tool = ev.tool,
          changeOptions = ev.changeOptions
        )
      }

      on<ChannelEvent.Failed> { state, ev ->
        ChannelState.InstallationUnsuccessful(state.channel, state.tool, ev.error)
      }
    }

    // Downloaded expects exactly one file: Kotlin's single() throws when ev.files is empty or
    // holds more than one element. The patch path uses PatchDownloading, where several files are
    // expected.
    state<ChannelState.Downloading> {
      on<ChannelEvent.Downloaded> { state, ev ->
        ChannelState.Verifying(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions,
          build = state.build,
          file = ev.files.single()
        )
      }

      on<ChannelEvent.InstallFailed> { state, ev ->
        abortInstallation(state, ev.reason)
      }

      on<ChannelEvent.Request.Cancel> { state, _ ->
        cancelInstallation(state)
      }

      on<ChannelEvent.ToolInstanceChanged> { state, event ->
        if (event.toolInstance.channel.updateFilter != state.channel.updateFilter) {
          // A changed updateFilter (for example a build newly added to the skipped list) abandons
          // the download and refreshes, so the channel can decide again which build it wants.
          ChannelState.Refreshing(
            channel = event.toolInstance.channel,
            tool = event.toolInstance.tool,
            changeOptions = state.changeOptions
          )
        } else {
          // With the same updateFilter, the download continues toward the same build and only
          // picks up the new channel and tool.
          state.copy(
            channel = event.toolInstance.channel,
            tool = event.toolInstance.tool as EphemeralTool
          )
        }
      }
    }

    // Verifying passes the downloaded file on as the archive to unpack. A failed check goes
    // through abortInstallation with the VerificationFailed reason, so an installed tool ends in
    // UpdateFailed and a first install ends in InstallationUnsuccessful.
    state<ChannelState.Verifying> {
      on<ChannelEvent.VerificationFailed> { state, _ ->
        abortInstallation(state, FailedUpdate.Reason.Failed.VerificationFailed)
      }
      on<ChannelEvent.Request.Cancel> { state, _ ->
        cancelInstallation(state)
      }
      on<ChannelEvent.VerificationSuccessful> { state, _ ->
        ChannelState.Unpacking(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions,
          build = state.build,
          archive = state.file
        )
      }

      on<ChannelEvent.ToolInstanceChanged> { state, ev ->
        state.copy(
          channel = ev.toolInstance.channel,
          tool = ev.toolInstance.tool as EphemeralTool
        )
      }
    }

    // Unpacking is the last shared step of a full download. Where it goes next depends on whether
    // the tool updates itself.
    state<ChannelState.Unpacking> {
      on<ChannelEvent.InstallFailed> { state, ev ->
        abortInstallation(state, ev.reason)
      }
      on<ChannelEvent.Request.Cancel> { state, _ ->
        cancelInstallation(state)
      }
      on<ChannelEvent.Unpacked> { state, ev ->
        if (state.tool.toolId == WellKnownApplications.toolbox) {
          // When the tool's id is WellKnownApplications.toolbox, the unpacked build is not
          // installed here. It waits in SelfUpdatePending until a Request.Update arrives, and
          // isCancellable is true on this path.
          Logger.info("Toolbox App ${state.build.version.name} is downloaded. Awaiting user action or background state to install.")
          ChannelState.SelfUpdatePending(
            channel = state.channel,
            tool = state.tool,
            changeOptions = state.changeOptions,
            build = state.build,
            unpackedDirectory = ev.directory,
            isCancellable = true,
          )
        } else {
          // Every other tool is first checked for an instant update. NotEligible falls through to
          // a regular Installing from the same unpacked directory.
          ChannelState.CheckingInstantUpdateEligibility(
            channel = state.channel,
            tool = state.tool,
            changeOptions = state.changeOptions,
            build = state.build,
            unpackedToolDirectory = ev.directory,
          )
        }
      }

      on<ChannelEvent.ToolInstanceChanged> { state, ev ->
        state.copy(
          channel = ev.toolInstance.channel,
          tool = ev.toolInstance.tool as EphemeralTool,
        )
      }
    }
    // In the shown table, this state is reached only from Idle's downgrade when a matching backup
    // exists. A failed check does not abort: it downloads the same build instead. A passed check
    // installs straight from backupDirectory, skipping download and unpacking.
    state<ChannelState.BackupVerifying> {
      on<ChannelEvent.VerificationFailed> { state, _ ->
        // fall back to regular download process
        ChannelState.Downloading(
          channel = state.channel,
          tool = state.tool as EphemeralTool,
          changeOptions = state.changeOptions,
          build = state.build
        )
      }

      on<ChannelEvent.VerificationSuccessful> { state, _ ->
        ChannelState.Installing(
          channel = state.channel,
          tool = state.tool as EphemeralTool,
          changeOptions = state.changeOptions,
          build = state.build,
          unpackedDirectory = state.backupDirectory,
        )
      }

      on<ChannelEvent.Request.Cancel> { state, _ -> cancelInstallation(state) }

      on<ChannelEvent.ToolInstanceChanged> { state, ev ->
        state.copy(
          channel = ev.toolInstance.channel,
          tool = ev.toolInstance.tool,
        )
      }
    }

    // This state is reached after both Unpacking and Patching. Eligible switches to the tool
    // object reported by the event, while NotEligible keeps the state's own tool and installs the
    // usual way.
    state<ChannelState.CheckingInstantUpdateEligibility> {
      on<ChannelEvent.Eligible> { state, ev ->
        ChannelState.PreparingForInstantUpdate(
          channel = state.channel,
          tool = ev.tool,
          changeOptions = state.changeOptions,
          build = state.build,
          updatedToolInstance = ev.updatedToolInstance,
        )
      }
      on<ChannelEvent.NotEligible> { state, _ ->
        ChannelState.Installing(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions,
          build = state.build,
          unpackedDirectory = state.unpackedToolDirectory,
        )
      }
    }

    // If preparation fails, the cancellation starts with an empty working-copy list, because
    // working copies are first carried in the PreparedForInstantUpdate event. Cancel here uses the
    // common cancelInstallation path, since no working copies have been handed over yet.
    state<ChannelState.PreparingForInstantUpdate> {
      on<ChannelEvent.PreparedForInstantUpdate> { state, ev ->
        ChannelState.ConfiguringForInstantUpdate(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions,
          build = state.build,
          updatedToolInstance = ev.updatedToolInstance,
          workingCopiesToApply = ev.workingCopiesToApply,
          workingCopiesToDiscard = ev.workingCopiesToDiscard,
        )
      }

      on<ChannelEvent.InstantUpdateFailed> { state, ev ->
        ChannelState.CancelingInstantUpdate(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions,
          build = state.build,
          unpackedToolDirectory = ev.unpackedToolDirectory,
          workingCopies = emptyList(),
          reason = ev.reason,
        )
      }

      on<ChannelEvent.Request.Cancel> { state, _ ->
        cancelInstallation(state)
      }
    }

    // Completed builds updatedToolInstance from the event's channel and tool and starts with
    // reason Success. Failure and Cancel hand every working copy, apply list followed by discard
    // list, to CancelingInstantUpdate. Cancel passes no unpacked directory.
    state<ChannelState.ConfiguringForInstantUpdate> {
      on<ChannelEvent.Completed> { state, ev ->
        ChannelState.PendingInstantUpdate(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions,
          build = state.build,
          updatedToolInstance = ToolInstance(ev.channel, ev.tool),
          workingCopiesToApply = state.workingCopiesToApply,
          workingCopiesToDiscard = state.workingCopiesToDiscard,
          reason = UninstallResult.Success,
        )
      }

      on<ChannelEvent.InstantUpdateFailed> { state, ev ->
        ChannelState.CancelingInstantUpdate(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions,
          build = state.build,
          unpackedToolDirectory = ev.unpackedToolDirectory,
          workingCopies = state.workingCopiesToApply + state.workingCopiesToDiscard,
          reason = ev.reason,
        )
      }

      on<ChannelEvent.Request.Cancel> { state, _ ->
        ChannelState.CancelingInstantUpdate(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions,
          build = state.build,
          unpackedToolDirectory = null,
          workingCopies = state.workingCopiesToApply + state.workingCopiesToDiscard,
          reason = FailedUpdate.Reason.Cancelled,
        )
      }
    }

    // PendingInstantUpdate waits for an explicit Request.Update. UninstallFailed only records the
    // new reason and keeps waiting; it does not cancel.
    state<ChannelState.PendingInstantUpdate> {
      on<ChannelEvent.Request.Update> { state, _ ->
        ChannelState.PerformingInstantUpdate(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions,
          build = state.build,
          updatedToolInstance = state.updatedToolInstance,
          workingCopiesToApply = state.workingCopiesToApply,
          workingCopiesToDiscard = state.workingCopiesToDiscard,
        )
      }
      on<ChannelEvent.UninstallFailed> { state, ev ->
        state.copy(reason = ev.reason)
      }
      on<ChannelEvent.InstantUpdateFailed> { state, ev ->
        ChannelState.CancelingInstantUpdate(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions,
          build = state.build,
          unpackedToolDirectory = null,
          workingCopies = state.workingCopiesToApply + state.workingCopiesToDiscard,
          reason = ev.reason,
        )
      }
    }

    // On Installed, the instant update ends in a refresh of the instance reported by the event.
    // Failure and Cancel undo it through CancelingInstantUpdate with all working copies.
    state<ChannelState.PerformingInstantUpdate> {
      on<ChannelEvent.Installed> { state, ev ->
        ChannelState.Refreshing(
          channel = ev.toolInstance.channel,
          tool = ev.toolInstance.tool,
          changeOptions = state.changeOptions,
        )
      }
      on<ChannelEvent.InstantUpdateFailed> { state, ev ->
        ChannelState.CancelingInstantUpdate(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions,
          build = state.build,
          unpackedToolDirectory = null,
          workingCopies = state.workingCopiesToApply + state.workingCopiesToDiscard,
          reason = ev.reason,
        )
      }

      on<ChannelEvent.Request.Cancel> { state, _ ->
        ChannelState.CancelingInstantUpdate(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions,
          build = state.build,
          unpackedToolDirectory = null,
          workingCopies = state.workingCopiesToApply + state.workingCopiesToDiscard,
          reason = FailedUpdate.Reason.Cancelled,
        )
      }
    }

    // When the cancellation yields an unpacked build, it still goes through a regular Installing
    // from the event's directory. An InstallFailed here is reported like any other failed
    // installation.
    state<ChannelState.CancelingInstantUpdate> {
      on<ChannelEvent.Unpacked> { state, ev ->
        ChannelState.Installing(
          channel = state.channel,
          tool = state.tool as EphemeralTool,
          changeOptions = state.changeOptions,
          build = state.build,
          unpackedDirectory = ev.directory,
        )
      }
      on<ChannelEvent.InstallFailed> { state, ev ->
        abortInstallation(state, ev.reason)
      }
    }

    // For an update (InstalledTool), an install or uninstall failure is not final: it parks in
    // UpdatePending with the unpacked directory so Request.Update can retry. For a first install
    // (InstallingTool), it ends in InstallationUnsuccessful. The InstallFailed explanation is
    // localized with Gettext.fallback before it is wrapped in UninstallResult.Blocked.
    state<ChannelState.Installing> {
      on<ChannelEvent.InstallFailed> { state, ev ->
        when (val tool = state.tool) {
          is InstalledTool -> ChannelState.UpdatePending(
            channel = state.channel,
            tool = tool,
            changeOptions = state.changeOptions,
            build = state.build,
            directory = state.unpackedDirectory,
            reason = UninstallResult.Blocked(ev.reason.explanation.localize(Gettext.fallback)),
          )

          is InstallingTool -> ChannelState.InstallationUnsuccessful(state.channel, tool, ev.reason.explanation)
        }
      }

      on<ChannelEvent.UninstallFailed> { state, ev ->
        when (val tool = state.tool) {
          is InstalledTool -> ChannelState.UpdatePending(
            channel = state.channel,
            tool = tool,
            changeOptions = state.changeOptions,
            build = state.build,
            directory = state.unpackedDirectory,
            reason = ev.reason,
          )

          is InstallingTool -> ChannelState.InstallationUnsuccessful(state.channel, tool, ev.reason.toLocalizableString( tool.toolName))
        }
      }

      on<ChannelEvent.Request.Cancel> { state, _ -> cancelInstallation(state) }
      on<ChannelEvent.Copied> { state, ev ->
        // if the target build is the second history entry, drop the first one;
        // otherwise push the target build and keep at most ten entries
        val newHistoryBuilds =
          if (ev.channel.history.toolBuilds.drop(1).firstOrNull() == state.build)
            // For example, with history [B1, B2, B3] and target B2, the result is [B2, B3]. With
            // target B9, the result is B9 followed by at most nine entries of the state channel's
            // history, ten in total. The first branch reads the event's channel history, the
            // second reads the state's.
            ev.channel.history.toolBuilds.drop(1)
          else
            listOf(state.build) + state.channel.history.toolBuilds.take(9)
        // Any backup entry whose directory is the one just installed from is removed. After a
        // downgrade from backup, that directory is therefore no longer offered as a backup.
        val options = ev.channel.backupOptions
        val backupOptions = options.copy(options.entries.filterNot { it.directory == state.unpackedDirectory }
          .toSet())
        when (val tool = state.tool) {
          is InstallingTool -> ChannelState.ConfiguringAfterInstall(
            channel = ev.channel.copy(
              backupOptions = backupOptions,
              history = ev.channel.history.copy(toolBuilds = newHistoryBuilds)
            ),
            tool = ev.tool,
            changeOptions = state.changeOptions
          )

          is InstalledTool -> ChannelState.ConfiguringAfterUpdate(
            channel = ev.channel.copy(
              backupOptions = backupOptions,
              history = ev.channel.history.copy(toolBuilds = newHistoryBuilds),
              updateFilter = state.channel.updateFilter.run {
                // The installed build's id is taken out of skipped. For example, skipped [X, Y]
                // after installing Y becomes [X]. A first install leaves updateFilter as it came
                // in the event's channel.
                copy(skipped = (state.channel.updateFilter.skipped - state.build.build.id).toMutableList())
              },
            ),
            tool = ev.tool,
            changeOptions = state.changeOptions,
            previousInstallation = ToolInstance(
              channel = state.channel,
              tool = tool
            )
          )
        }
      }

      on<ChannelEvent.ToolInstanceChanged> { state, it ->
        state.copy(channel = it.toolInstance.channel, tool = it.toolInstance.tool as EphemeralTool)
      }
    }

    // A failed self-update with autoUpdate on turns autoUpdate off and returns to Idle, so the
    // update is not retried automatically. With autoUpdate already off, it goes back to waiting,
    // this time with isCancellable false.
    state<ChannelState.SelfUpdate> {
      on<ChannelEvent.Failed> { state, _ ->
        if (state.channel.autoUpdate) {
          ChannelState.Idle(
            channel = state.channel.copy(autoUpdate = false),
            tool = state.tool as InstalledTool,
            changeOptions = state.changeOptions
          )
        } else {
          ChannelState.SelfUpdatePending(
            channel = state.channel,
            tool = state.tool as InstalledTool,
            isCancellable = false,
            changeOptions = state.changeOptions,
            build = state.build,
            unpackedDirectory = state.unpackedDirectory,
          )
        }
      }
    }

    // WaitForUserAction keeps the state as it is. Only Request.Update moves on, into SelfUpdate,
    // carrying the build and unpacked directory.
    state<ChannelState.SelfUpdatePending> {
      on<ChannelEvent.WaitForUserAction> { state, ev -> state }

      on<ChannelEvent.Request.Update> { state, _ ->
        Logger.info("User initiated installation of Toolbox App ${state.build.version.name}, starting applying the update...")
        ChannelState.SelfUpdate(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions,
          build = state.build,
          unpackedDirectory = state.unpackedDirectory,
        )
      }
    }

    // Failure, Cancel and Installed all end in Refreshing. Only Installed takes the channel and
    // tool from its event; the other two keep the state's own.
    state<ChannelState.ConfiguringAfterInstall> {
      on<ChannelEvent.Failed> { state, _ ->
        ChannelState.Refreshing(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions
        )
      }

      on<ChannelEvent.Request.Cancel> { state, _ ->
        ChannelState.Refreshing(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions
        )
      }

      on<ChannelEvent.Installed> { state, ev ->
        ChannelState.Refreshing(
          channel = ev.toolInstance.channel,
          tool = ev.toolInstance.tool,
          changeOptions = state.changeOptions,
        )
      }

      on<ChannelEvent.ToolInstanceChanged> { state, ev ->
        state.copy(
          channel = ev.toolInstance.channel,
          tool = ev.toolInstance.tool,
        )
      }
    }

    // Works the same as ConfiguringAfterInstall, but also carries previousInstallation, the
    // instance from before the update. ToolInstanceChanged keeps it while swapping in the new
    // channel and tool.
    state<ChannelState.ConfiguringAfterUpdate> {
      on<ChannelEvent.Failed> { state, _ ->
        ChannelState.Refreshing(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions
        )
      }

      on<ChannelEvent.Request.Cancel> { state, _ ->
        ChannelState.Refreshing(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions
        )
      }

      on<ChannelEvent.Installed> { state, ev ->
        ChannelState.Refreshing(
          channel = ev.toolInstance.channel,
          tool = ev.toolInstance.tool,
          changeOptions = state.changeOptions,
        )
      }

      on<ChannelEvent.ToolInstanceChanged> { state, ev ->
        state.copy(
          channel = ev.toolInstance.channel,
          tool = ev.toolInstance.tool,
          previousInstallation = state.previousInstallation,
        )
      }
    }

    // UpdatePending holds an unpacked build and the reason it could not be installed.
    // Request.Update retries Installing from that directory. Refresh and ToolInstanceChanged keep
    // build, directory and reason through RefreshingPendingUpdate. Cancel keeps only the
    // directory.
    state<ChannelState.UpdatePending> {
      on<ChannelEvent.Request.Update> { state, _ ->
        ChannelState.Installing(
          channel = state.channel,
          tool = state.tool as EphemeralTool,
          changeOptions = state.changeOptions,
          build = state.build,
          unpackedDirectory = state.directory,
        )
      }

      on<ChannelEvent.ToolInstanceChanged> { state, it ->
        ChannelState.RefreshingPendingUpdate(
          channel = it.toolInstance.channel,
          tool = it.toolInstance.tool,
          changeOptions = state.changeOptions,
          build = state.build,
          directory = state.directory,
          reason = state.reason,
        )
      }

      on<ChannelEvent.UninstallFailed> { state, ev ->
        state.copy(reason = ev.reason)
      }

      on<ChannelEvent.Failed> { state, _ ->
        ChannelState.Refreshing(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions
        )
      }

      on<ChannelEvent.Refresh> { state, _ ->
        ChannelState.RefreshingPendingUpdate(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions,
          build = state.build,
          directory = state.directory,
          reason = state.reason,
        )
      }

      on<ChannelEvent.Request.Cancel> { state, _ ->
        ChannelState.CancellingPendingUpdate(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions,
          directory = state.directory,
        )
      }
    }

    // Completed returns to UpdatePending with the event's channel and tool and the stored build,
    // directory and reason. Refreshed instead abandons the pending build by moving to
    // CancellingPendingUpdate with the refreshed options.
    state<ChannelState.RefreshingPendingUpdate> {
      on<ChannelEvent.ToolInstanceChanged> { state, it ->
        state.copy(
          channel = it.toolInstance.channel,
          tool = it.toolInstance.tool,
        )
      }

      on<ChannelEvent.Completed> { state, ev ->
        ChannelState.UpdatePending(
          channel = ev.channel,
          tool = ev.tool,
          changeOptions = state.changeOptions,
          build = state.build,
          directory = state.directory,
          reason = state.reason,
        )
      }

      on<ChannelEvent.Refreshed> { state, ev ->
        ChannelState.CancellingPendingUpdate(
          channel = ev.toolInstance.channel,
          tool = ev.toolInstance.tool,
          changeOptions = ev.changeOptions,
          directory = state.directory,
        )
      }
    }

    // Only Completed leaves this state, into a refresh of the event's channel and tool.
    state<ChannelState.CancellingPendingUpdate> {
      on<ChannelEvent.Completed> { state, ev ->
        ChannelState.Refreshing(
          channel = ev.channel,
          tool = ev.tool,
          changeOptions = state.changeOptions,
        )
      }

      on<ChannelEvent.Request.Cancel> { state, _ ->
        // Just wait until the cancellation completes.
        state
      }
    }

    // Patch Related State
    state<ChannelState.PatchDownloading> {
      // zip pairs each patch with the downloaded file at the same position and stops at the
      // shorter list. For example, three patches and two files give two pairs. A failed patch
      // download falls back to a full Downloading of the same build.
      on<ChannelEvent.Downloaded> { state, ev ->
        ChannelState.PatchVerifying(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions,
          build = state.build,
          patches = state.patches.patches.zip(ev.files)
        )
      }

      on<ChannelEvent.Failed> { state, ev ->
        ChannelState.Downloading(
          channel = state.channel,
          tool = state.tool as EphemeralTool,
          changeOptions = state.changeOptions,
          build = state.build,
        )
      }

      on<ChannelEvent.Request.Cancel> { state, _ -> cancelInstallation(state) }

      on<ChannelEvent.ToolInstanceChanged> { state, event ->
        if (event.toolInstance.channel.updateFilter != state.channel.updateFilter) {
          // This works the same as the check in Downloading: a different updateFilter drops the
          // patch download in favor of a refresh.
          ChannelState.Refreshing(
            channel = event.toolInstance.channel,
            tool = event.toolInstance.tool,
            changeOptions = state.changeOptions
          )
        } else {
          // Otherwise the same build and patch set continue with the new channel and tool.
          ChannelState.PatchDownloading(
            channel = event.toolInstance.channel,
            tool = event.toolInstance.tool,
            changeOptions = state.changeOptions,
            build = state.build,
            patches = state.patches,
          )
        }
      }
    }

    // Verification and patching failures in this path never abort: they retry the same build as a
    // full download. Only Cancel goes through cancelInstallation.
    state<ChannelState.PatchVerifying> {
      on<ChannelEvent.VerificationFailed> { state, _ ->
        ChannelState.Downloading(
          channel = state.channel,
          tool = state.tool as EphemeralTool,
          changeOptions = state.changeOptions,
          build = state.build
        )
      }
      on<ChannelEvent.Request.Cancel> { state, _ -> cancelInstallation(state) }
      on<ChannelEvent.VerificationSuccessful> { state, _ ->
        ChannelState.Patching(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions,
          build = state.build,
          patches = state.patches,
        )
      }

      on<ChannelEvent.ToolInstanceChanged> { state, ev ->
        ChannelState.PatchVerifying(
          channel = ev.toolInstance.channel,
          tool = ev.toolInstance.tool,
          changeOptions = state.changeOptions,
          build = state.build,
          patches = state.patches,
        )
      }
    }

    // A successful patch produces a complete tool directory, so it joins the full-download path at
    // the instant-update eligibility check.
    state<ChannelState.Patching> {
      on<ChannelEvent.PatchingFailed> { state, _ ->
        ChannelState.Downloading(
          channel = state.channel,
          tool = state.tool as EphemeralTool,
          changeOptions = state.changeOptions,
          build = state.build
        )
      }
      on<ChannelEvent.PatchingSuccessful> { state, ev ->
        ChannelState.CheckingInstantUpdateEligibility(
          channel = state.channel,
          tool = state.tool as EphemeralTool,
          changeOptions = state.changeOptions,
          build = state.build,
          unpackedToolDirectory = ev.directory,
        )
      }
      on<ChannelEvent.Request.Cancel> { state, _ -> cancelInstallation(state) }

      on<ChannelEvent.ToolInstanceChanged> { state, ev ->
        ChannelState.Patching(
          channel = ev.toolInstance.channel,
          tool = ev.toolInstance.tool,
          changeOptions = state.changeOptions,
          build = state.build,
          patches = state.patches,
        )
      }
    }


    // Completed adopts the event's channel and tool. Failure and Cancel return to Idle with the
    // values held before configuring.
    state<ChannelState.ApplyingConfigurator> {
      on<ChannelEvent.Completed> { state, ev -> ChannelState.Idle(ev.channel, ev.tool, state.changeOptions) }
      on<ChannelEvent.Failed> { state, _ -> ChannelState.Idle(state.channel, state.tool, state.changeOptions) }
      on<ChannelEvent.Request.Cancel> { state, _ -> ChannelState.Idle(state.channel, state.tool, state.changeOptions) }
      on<ChannelEvent.ToolInstanceChanged> { state, ev ->
        ChannelState.ApplyingConfigurator(
          channel = ev.toolInstance.channel,
          tool = ev.toolInstance.tool,
          changeOptions = state.changeOptions,
          configurator = state.configurator
        )
      }
    }

    // ConfigurationPending waits for the tool to close before the stored configurator runs.
    // Completed starts ApplyingConfigurator with the stored configurator, while failure or cancel
    // drops back to Idle.
    state<ChannelState.ConfigurationPending> {
      on<ChannelEvent.ConfigurationOnClosedToolRequired> { state, ev ->
        if (state.terminator.isTerminationPurposeEqual(ev.terminator)) {
          // A repeated request whose terminator has the same purpose keeps the current state,
          // including the configurator stored first.
          state
        } else {
          // A request with a different purpose replaces both terminator and configurator.
          ChannelState.ConfigurationPending(state.channel, state.tool, state.changeOptions, ev.terminator, ev.configurator)
        }
      }
      on<ChannelEvent.ToolInstanceChanged> { state, ev ->
        ChannelState.ConfigurationPending(
          channel = ev.toolInstance.channel,
          tool = ev.toolInstance.tool,
          changeOptions = state.changeOptions,
          terminator = state.terminator,
          configurator = state.configurator,
        )
      }
      on<ChannelEvent.Completed> { state, ev ->
        ChannelState.ApplyingConfigurator(
          channel = state.channel,
          tool = state.tool,
          changeOptions = state.changeOptions,
          configurator = state.configurator
        )
      }
      on<ChannelEvent.Failed> { state, _ -> ChannelState.Idle(state.channel, state.tool, state.changeOptions) }
      on<ChannelEvent.Request.Cancel> { state, _ -> ChannelState.Idle(state.channel, state.tool, state.changeOptions) }
    }

    // Only Completed is handled here. It settles into Idle with the event's channel and tool.
    state<ChannelState.ResettingSettings> {
      on<ChannelEvent.Completed> { state, ev -> ChannelState.Idle(ev.channel, ev.tool, state.changeOptions) }
    }

    // Uninstalled keeps channel and tool but not changeOptions. A failed uninstall returns to
    // Idle. ToolInstanceChanged is ignored so an uninstall in progress keeps its original
    // instance.
    state<ChannelState.Uninstalling> {
      on<ChannelEvent.Uninstalled> { state, _ -> ChannelState.Uninstalled(state.channel, state.tool) }
      on<ChannelEvent.UninstallFailed> { state, _ -> ChannelState.Idle(state.channel, state.tool, state.changeOptions) }
      on<ChannelEvent.ToolInstanceChanged> { state, _ -> state }
    }

    // UpdatePostponed stores the event's failedUpdate in the channel's updateFilter and then
    // refreshes.
    state<ChannelState.UpdateFailed> {
      on<ChannelEvent.UpdatePostponed> { state, ev ->
        ChannelState.Refreshing(
          channel = state.channel.copy(updateFilter = state.channel.updateFilter.copy(failedUpdate = ev.failedUpdate)),
          tool = state.tool,
          changeOptions = state.changeOptions
        )
      }
    }
  }.build()
}

/**
 * updateTo is shared by Idle's update requests and by CheckingForUpdates. With checkForUpdates
 * set, it moves to CheckingForUpdates instead of starting the download.
 */
private fun ChannelState.Idle.updateTo(
  updateMethod: ToolUpdate?,
  checkForUpdates: Boolean = false,
): ChannelState {
  // Only a non-null update is checked against isReadyToApply. When the options are not ready, the
  // request is logged and the receiver is returned unchanged, so the machine stays in that Idle.
  return if (updateMethod != null && !changeOptions.isReadyToApply()) {
    Logger.warn("Request to update '${channel.installationDirectory}' to build=${updateMethod.build.build.id} is ignored, because tool status is ${changeOptions.status}")
    this
  } else {
    // The history check only logs and never changes the outcome. An empty history is a warning
    // because downgrading depends on recorded builds.
    if (channel.history.toolBuilds.isEmpty()) {
      // No warning is logged for the tool whose id is WellKnownApplications.toolbox.
      if (tool.toolId != WellKnownApplications.toolbox) {
        Logger.warn("Channel history is empty for ${displayNameWithVersion(channel, tool)}, downgrade will not be possible")
      }
    } else {
      Logger.info("Channel history is not empty for ${displayNameWithVersion(channel, tool)}, downgrade will be possible")
    }
    // A null update (nothing offered or skipped) returns the receiver, leaving the machine in
    // Idle.
    when (updateMethod) {
      null -> this
      else -> {
        // When checking first, CheckingForUpdates receives just the target build; the full
        // ToolUpdate is resolved again after Refreshed.
        if (checkForUpdates) {
          ChannelState.CheckingForUpdates(channel, tool, changeOptions, updateMethod.build)
        } else {
          // A Full update downloads the whole build. A Patches update downloads its patch list,
          // and any failure on that path falls back to Full.
          when (updateMethod) {
            is ToolUpdate.Full -> ChannelState.Downloading(channel, tool as EphemeralTool, changeOptions, updateMethod.build)
            is ToolUpdate.Patches -> ChannelState.PatchDownloading(channel, tool, changeOptions, updateMethod.build, updateMethod.patches)
          }
        }
      }
    }
  }

}

/**
 * The outcome depends on the kind of tool. An InstalledTool goes to UpdateFailed, keeping
 * changeOptions, the target build and the reason, which UpdatePostponed can later record. An
 * InstallingTool goes to InstallationUnsuccessful with a message only.
 */
private fun abortInstallation(state: ChannelState.HasTargetBuild, reason: FailedUpdate.Reason): ChannelState {
  return when (val tool = state.tool) {
    is InstalledTool -> ChannelState.UpdateFailed(state.channel, tool, state.changeOptions, state.build, reason)
    is InstallingTool -> {
      // Only Reason.Failed carries an explanation. Any other reason, such as Cancelled, is shown
      // as the translatable text "Canceled".
      ChannelState.InstallationUnsuccessful(
        channel = state.channel,
        tool = tool,
        reason = if (reason is FailedUpdate.Reason.Failed) reason.explanation else trl("Canceled")
      )
    }
  }
}

/**
 * Through abortInstallation, a cancelled update ends in UpdateFailed with reason Cancelled, and a
 * cancelled first install ends in InstallationUnsuccessful with "Canceled".
 */
private fun cancelInstallation(state: ChannelState.HasTargetBuild): ChannelState = abortInstallation(state, FailedUpdate.Reason.Cancelled)
