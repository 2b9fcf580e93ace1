/*
 * Builds the state machine that drives one tool channel through refresh, install, update,
 * downgrade, configuration, settings reset and uninstall. Each `state` block lists the events that
 * state reacts to, and each handler returns the next `ChannelState` from the current state
 * (`from`) and the event. Most states also handle `ToolInstanceChanged` by taking the event's
 * channel and tool while keeping their own progress data, such as build, file or directory. Two
 * private helpers are shared by many handlers: `updateTo` picks between a full download and a
 * patch download, and `abortInstallation` decides where a cancelled or failed installation ends
 * up.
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
 * Returns the built machine, starting in `initial`. The builder is typed by state, event and the
 * two queueable event kinds, and `MultiQueueable::class` is passed to it together with the initial
 * state.
 */
fun channelStateMachine(initial: ChannelState) =
  StateMachine.Builder<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>(
    initial, ChannelEvent.MultiQueueable::class
  ).apply {
    // Idle is the resting state of an installed channel and the only state from which update,
    // downgrade, uninstall and settings-reset requests are handled.
    state<ChannelState.Idle> {
      // If the reported instance has the same channel and tool, the current state object itself is
      // returned. Otherwise the channel is re-read through Refreshing, and the current change
      // options are carried along.
      on<ChannelEvent.ToolInstanceChanged> { from, event ->
        if (event.toolInstance.channel == from.channel && event.toolInstance.tool == from.tool) {
          from
        }
        else {
          ChannelState.Refreshing(event.toolInstance.channel, event.toolInstance.tool, from.changeOptions)
        }
      }
      on<ChannelEvent.ToolInstanceChangeRequired> { from, event ->
        event.update(from.toToolInstance()).run {
          // The event's `update` function is applied to the current instance, and the channel
          // stays Idle with the channel and tool it returns, without a refresh.
          from.copy(channel = channel, tool = tool)
        }
      }
      on<ChannelEvent.Refresh> { from, event ->
        ChannelState.Refreshing(from.channel, from.tool, from.changeOptions)
      }
      on<ChannelEvent.ConfigurationRequired> { from, event ->
        ChannelState.ApplyingConfigurator(
          from.channel,
          from.tool,
          from.changeOptions,
          event.configurator
        )
      }
      on<ChannelEvent.ConfigurationOnClosedToolRequired> { from, event ->
        ChannelState.ConfigurationPending(
          from.channel,
          from.tool,
          from.changeOptions,
          event.terminator,
          event.configurator
        )
      }
      on<ChannelEvent.Completed> { from, event ->
        from
      }

      on<ChannelEvent.Request.Update> { from, event ->
        updateTo(from, from.changeOptions.update)
      }

      on<ChannelEvent.Request.UpdateToSkipped> { from, event ->
        updateTo(from, from.changeOptions.skippedUpdate)
      }

      on<ChannelEvent.Request.UpdateTo> { from, event ->
        updateTo(from, ToolUpdate.Full(event.toolBuild))
      }

      on<ChannelEvent.Request.Downgrade> { from, event ->
        val downgradeMethod = from.changeOptions.downgrade ?: return@on from
        // With no downgrade option the request is dropped and the state stays the same. Otherwise
        // the target comes from the downgrade option.
        val targetBuild = downgradeMethod.build
        // The build being left is appended to the skipped list in a fresh mutable list, so the
        // update filter will not offer it again. For example, skipped [a] on build c becomes [a,
        // c].
        val channel = from.channel.copy(
          updateFilter = from.channel.updateFilter.copy(
            skipped = (from.channel.updateFilter.skipped + from.tool.buildNumber).toMutableList()
          )
        )

        // check if we have entries in backupOptions for backupOptions restore, otherwise start regular install
        val backupDirectory = from.channel.backupOptions.entries.find { entry -> entry.buildNumber == targetBuild.build.id }?.directory
        // A backup entry whose build number equals the target build id is restored from its
        // directory after verification, which avoids a download. Without a match the target build
        // is downloaded as a normal install.
        if (backupDirectory != null) {
          ChannelState.BackupVerifying(channel, from.tool, from.changeOptions, targetBuild, backupDirectory)
        } else {
          ChannelState.Downloading(channel, from.tool as EphemeralTool, from.changeOptions, targetBuild)
        }
      }

      on<ChannelEvent.Request.Uninstall> { from, _ ->
        ChannelState.Uninstalling(from.channel, from.tool, from.changeOptions)
      }
      on<ChannelEvent.Request.ResetSettings> { from, _ ->
        ChannelState.ResettingSettings(from.channel, from.tool, from.changeOptions)
      }
    }
    // Refreshing waits for `Refreshed` to return to Idle with the refreshed instance and change
    // options. A missing directory turns into an uninstall, and repeated refresh requests are
    // absorbed.
    state<ChannelState.Refreshing> {
      on<ChannelEvent.Refresh> { from, event ->
        from
      }
      on<ChannelEvent.Refreshed> { from, event ->
        ChannelState.Idle(
          event.toolInstance.channel,
          event.toolInstance.tool,
          event.changeOptions
        )
      }
      on<ChannelEvent.DirectoryMissing> { from, event ->
        ChannelState.Uninstalling(from.channel, from.tool, from.changeOptions, false)
      }
      on<ChannelEvent.ToolInstanceChanged> { from, event ->
        ChannelState.Refreshing(
          event.toolInstance.channel,
          event.toolInstance.tool,
          from.changeOptions
        )
      }
    }
    // Initial covers a channel not yet settled. It accepts an install request, and it accepts
    // refresh or detection only when the tool is already an InstalledTool.
    state<ChannelState.Initial> {
      on<ChannelEvent.Request.Install> { from, event ->
        ChannelState.Downloading(from.channel, from.tool, from.changeOptions, event.build)
      }
      on<ChannelEvent.Refresh> { from, event ->
        if (from.tool is InstalledTool) {
          // Refresh moves on only for an installed tool. For any other tool the Initial state is
          // returned unchanged.
          ChannelState.Refreshing(from.channel, from.tool as InstalledTool, from.changeOptions)
        }
        else {
          from
        }
      }

      on<ChannelEvent.Detected> { from, event ->
        if (from.tool is InstalledTool) {
          // Detection of an installed tool goes to post-install configuration rather than a plain
          // refresh.
          ChannelState.ConfiguringAfterInstall(from.channel, from.tool as InstalledTool, from.changeOptions)
        } else {
          from
        }
      }
    }
    // Downloading a full build. Failure or cancel goes through `abortInstallation`, and a
    // downloaded file moves on to verification.
    state<ChannelState.Downloading> {
      on<ChannelEvent.Downloaded> { from, event ->
        ChannelState.Verifying(from.channel, from.tool, from.changeOptions, from.build, event.files.single())
      }
      on<ChannelEvent.Failed> { from, event ->
        abortInstallation(from, event.error)
      }
      on<ChannelEvent.Request.Cancel> { from, _ ->
        abortInstallation(from, trl("Cancelled"))
      }
      on<ChannelEvent.ToolInstanceChanged> { from, event ->
        if (event.toolInstance.channel.updateFilter != from.channel.updateFilter) {
          // A change of the update filter during download drops the download and refreshes the
          // channel with the new instance.
          ChannelState.Refreshing(
            event.toolInstance.channel,
            event.toolInstance.tool,
            from.changeOptions
          )
        }
        else {
          // With the same filter, the download of the same build continues under the updated
          // channel and tool.
          ChannelState.Downloading(event.toolInstance.channel, event.toolInstance.tool as EphemeralTool, from.changeOptions, from.build)
        }
      }
    }
    // Verifying the downloaded file. Success unpacks that same file, and failure or cancel aborts
    // the installation.
    state<ChannelState.Verifying> {
      on<ChannelEvent.VerificationFailed> { from, event ->
        abortInstallation(from, trl("Verification failed"))
      }
      on<ChannelEvent.Request.Cancel> { from, _ ->
        abortInstallation(from, trl("Cancelled"))
      }
      on<ChannelEvent.VerificationSuccessful> { from, event ->
        ChannelState.Unpacking(from.channel, from.tool, from.changeOptions, from.build, from.file)
      }
      on<ChannelEvent.ToolInstanceChanged> { from, event ->
        ChannelState.Verifying(event.toolInstance.channel, event.toolInstance.tool as EphemeralTool, from.changeOptions, from.build, from.file)
      }
    }
    // Unpacking the verified file. Failure or cancel aborts, and `Unpacked` carries the directory
    // that the next state installs from.
    state<ChannelState.Unpacking> {
      on<ChannelEvent.Failed> { from, event ->
        abortInstallation(from, event.error)
      }
      on<ChannelEvent.Request.Cancel> { from, _ ->
        abortInstallation(from, trl("Cancelled"))
      }
      on<ChannelEvent.Unpacked> { from, event ->
        if (from.tool.toolId == WellKnownApplications.toolbox) {
          // When the tool is the toolbox application itself, the unpacked directory goes to
          // SelfUpdate instead of the normal Installing step.
          ChannelState.SelfUpdate(from.channel, from.tool, from.changeOptions, from.build, event.directory)
        }
        else {
          ChannelState.Installing(from.channel, from.tool, from.changeOptions, from.build, event.directory)
        }
      }
      on<ChannelEvent.ToolInstanceChanged> { from, event ->
        ChannelState.Unpacking(event.toolInstance.channel, event.toolInstance.tool as EphemeralTool, from.changeOptions, from.build, from.file)
      }
    }
    // Verifying a backup directory chosen by a downgrade.
    state<ChannelState.BackupVerifying> {
      // A bad backup is not fatal: the same build is downloaded instead.
      on<ChannelEvent.VerificationFailed> { from, event ->
        //Fallback to download
        ChannelState.Downloading(from.channel, from.tool as EphemeralTool, from.changeOptions, from.build)
      }
      on<ChannelEvent.VerificationSuccessful> { from, event ->
        ChannelState.Installing(from.channel, from.tool as EphemeralTool, from.changeOptions, from.build, from.backupDirectory)
      }
      on<ChannelEvent.Request.Cancel> { from, _ ->
        abortInstallation(from, trl("Cancelled"))
      }
      on<ChannelEvent.ToolInstanceChanged> { from, event ->
        ChannelState.BackupVerifying(event.toolInstance.channel, event.toolInstance.tool, from.changeOptions, from.build, from.backupDirectory)
      }
    }
    // Installing copies the unpacked directory into place.
    state<ChannelState.Installing> {
      // On failure an already-installed tool keeps the unpacked directory in UpdatePending,
      // blocked with the fallback-localized error, so a later update request can retry the
      // install. A first install fails as InstallationUnsuccessful.
      on<ChannelEvent.Failed> { from, event ->
        when (val tool = from.tool) {
          is InstalledTool -> ChannelState.UpdatePending(
            from.channel,
            tool,
            from.changeOptions,
            from.build,
            directory = from.unpackedDirectory,
            reason = UninstallResult.Blocked(event.error.localize(Gettext.Fallback))
          )

          is InstallingTool -> ChannelState.InstallationUnsuccessful(from.channel, tool, event.error)
        }
      }

      on<ChannelEvent.UninstallFailed> { from, event ->
        when (val tool = from.tool) {
          is InstalledTool -> ChannelState.UpdatePending(
            from.channel,
            tool,
            from.changeOptions,
            from.build,
            directory = from.unpackedDirectory,
            reason = event.reason
          )

          is InstallingTool -> ChannelState.InstallationUnsuccessful(from.channel, tool, event.reason.toLocalizableString(tool.toolName))
        }
      }

      on<ChannelEvent.Request.Cancel> { from, _ ->
        abortInstallation(from, trl("Cancelled"))
      }

      on<ChannelEvent.Copied> { from, event ->
        val toolBuilds = if (event.channel.history.toolBuilds.drop(1).firstOrNull() == from.build) {
          // When the second entry of the copied channel's history already is the installed build,
          // the history simply drops its first entry. For example, [x, b, y] with build b gives
          // [b, y].
          event.channel.history.toolBuilds.drop(1)
        } else {
          // Otherwise the installed build is put in front of at most nine older entries from the
          // current history, so the list is capped at ten. Twelve old builds give the new build
          // plus nine.
          listOf(from.build) + from.channel.history.toolBuilds.take(9)
        }

        // Delete backup backupOptions from new tool
        val backupOptions = event.channel.backupOptions.let { options ->
          options.copy(
            entries = options.entries.filterNot { entry -> entry.directory == from.unpackedDirectory }.toSet()
          )
        }

        // A first install continues to ConfiguringAfterInstall, and an update continues to
        // ConfiguringAfterUpdate, both with the trimmed backups and the new history.
        when (val tool = from.tool) {
          is InstallingTool -> ChannelState.ConfiguringAfterInstall(
            event.channel.copy(
              backupOptions = backupOptions,
              history = event.channel.history.copy(
                toolBuilds = toolBuilds
              )
            ),
            event.tool,
            from.changeOptions
          )

          is InstalledTool -> {
            // The instance from before the update is kept in the next state.
            val currentToolInstance = ToolInstance(from.channel, from.tool as InstalledTool)
            // The installed build id is removed from the skipped list, so a build skipped earlier
            // by a downgrade can be offered again. For example, skipped [a, b] after installing b
            // becomes [a].
            ChannelState.ConfiguringAfterUpdate(
              channel = event.channel.copy(
                updateFilter = from.channel.updateFilter.copy(
                  skipped = (from.channel.updateFilter.skipped - from.build.build.id).toMutableList()
                ),
                backupOptions = backupOptions,
                history = event.channel.history.copy(
                  toolBuilds = toolBuilds
                )
              ),
              event.tool,
              from.changeOptions,
              currentToolInstance
            )
          }
        }
      }
      on<ChannelEvent.ToolInstanceChanged> { from, event ->
        from.copy(event.toolInstance.channel, event.toolInstance.tool as EphemeralTool)
      }
    }
    // SelfUpdate reacts only to failure. It clears the channel's `updating` flag and returns to
    // Idle.
    state<ChannelState.SelfUpdate> {
      on<ChannelEvent.Failed> { from, event ->
        ChannelState.Idle(from.channel.copy(updating = false), from.tool as InstalledTool, from.changeOptions)
      }
    }
    // Every outcome of post-install configuration (failure, cancel or success) ends in Refreshing.
    // Success uses the instance from the event.
    state<ChannelState.ConfiguringAfterInstall> {
      on<ChannelEvent.Failed> { from, event ->
        ChannelState.Refreshing(from.channel, from.tool, from.changeOptions)
      }
      on<ChannelEvent.Request.Cancel> { from, event ->
        ChannelState.Refreshing(from.channel, from.tool, from.changeOptions)
      }
      on<ChannelEvent.Installed> { from, event ->
        ChannelState.Refreshing(event.toolInstance.channel, event.toolInstance.tool, from.changeOptions)
      }
      on<ChannelEvent.ToolInstanceChanged> { from, event ->
        ChannelState.ConfiguringAfterInstall(
          event.toolInstance.channel, event.toolInstance.tool, from.changeOptions
        )
      }
    }

    // Post-update configuration ends in Refreshing like post-install configuration. An instance
    // change replaces only channel and tool, which are the first two copy parameters, and keeps
    // the recorded previous instance.
    state<ChannelState.ConfiguringAfterUpdate> {
      on<ChannelEvent.Failed> { from, _ ->
        ChannelState.Refreshing(from.channel, from.tool, from.changeOptions)
      }
      on<ChannelEvent.Request.Cancel> { from, _ ->
        ChannelState.Refreshing(from.channel, from.tool, from.changeOptions)
      }
      on<ChannelEvent.Installed> { from, event ->
        ChannelState.Refreshing(event.toolInstance.channel, event.toolInstance.tool, from.changeOptions)
      }
      on<ChannelEvent.ToolInstanceChanged> { from, event ->
        from.copy(
          event.toolInstance.channel,
          event.toolInstance.tool
        )
      }
    }

    // UpdatePending holds an unpacked build that could not be installed, together with its
    // directory and reason.
    state<ChannelState.UpdatePending> {
      // An update request retries Installing from the stored directory without downloading again.
      on<ChannelEvent.Request.Update> { from, event ->
        ChannelState.Installing(from.channel, from.tool as EphemeralTool, from.changeOptions, from.build, from.directory)
      }
      on<ChannelEvent.ToolInstanceChanged> { from, event ->
        ChannelState.RefreshingPendingUpdate(
          event.toolInstance.channel,
          event.toolInstance.tool,
          from.changeOptions,
          from.build,
          from.directory,
          from.reason
        )
      }
      on<ChannelEvent.UninstallFailed> { from, event ->
        ChannelState.UpdatePending(
          from.channel,
          from.tool,
          from.changeOptions,
          from.build,
          from.directory,
          event.reason
        )
      }
      on<ChannelEvent.Failed> { from, _ ->
        ChannelState.Refreshing(from.channel, from.tool, from.changeOptions)
      }
      on<ChannelEvent.Refresh> { from, _ ->
        ChannelState.RefreshingPendingUpdate(from.channel, from.tool, from.changeOptions, from.build, from.directory, from.reason)
      }
      on<ChannelEvent.Request.Cancel> { from, _ ->
        ChannelState.CancellingPendingUpdate(from.channel, from.tool, from.changeOptions, from.directory)
      }
    }

    // Re-reads the channel while an update is pending, keeping the pending build, directory and
    // reason.
    state<ChannelState.RefreshingPendingUpdate> {
      on<ChannelEvent.ToolInstanceChanged> { from, event ->
        ChannelState.RefreshingPendingUpdate(
          event.toolInstance.channel,
          event.toolInstance.tool,
          from.changeOptions,
          from.build,
          from.directory,
          from.reason
        )
      }

      on<ChannelEvent.Completed> { from, event ->
        ChannelState.UpdatePending(
          event.channel,
          event.tool,
          from.changeOptions,
          from.build,
          from.directory,
          from.reason
        )
      }

      on<ChannelEvent.Refreshed> { from, event ->
        ChannelState.CancellingPendingUpdate(
          event.toolInstance.channel,
          event.toolInstance.tool,
          event.changeOptions,
          from.directory
        )
      }
    }

    // Cancelling a pending update. Only `Completed` leaves this state, into Refreshing, and a
    // repeated cancel keeps the same state.
    state<ChannelState.CancellingPendingUpdate> {
      on<ChannelEvent.Completed> { from, event ->
        ChannelState.Refreshing(event.channel, event.tool, from.changeOptions)
      }

      on<ChannelEvent.Request.Cancel> { from, _ ->
        from
      }
    }

    // Downloading patches for an update.
    state<ChannelState.PatchDownloading> {
      // Patches are paired with downloaded files by position, and `zip` stops at the shorter list.
      on<ChannelEvent.Downloaded> { from, event ->
        ChannelState.PatchVerifying(from.channel, from.tool, from.changeOptions, from.build, from.patches.patches.zip(event.files))
      }
      on<ChannelEvent.Failed> { from, event ->
        ChannelState.Downloading(from.channel, from.tool as EphemeralTool, from.changeOptions, from.build)
      }
      on<ChannelEvent.Request.Cancel> { from, _ ->
        abortInstallation(from, trl("Cancelled"))
      }

      on<ChannelEvent.ToolInstanceChanged> { from, event ->
        if (event.toolInstance.channel.updateFilter != from.channel.updateFilter) {
          // As in Downloading, a change of update filter drops the patch download and refreshes
          // the channel.
          ChannelState.Refreshing(
            event.toolInstance.channel,
            event.toolInstance.tool,
            from.changeOptions
          )
        }
        else {
          ChannelState.PatchDownloading(event.toolInstance.channel, event.toolInstance.tool, from.changeOptions, from.build, from.patches)
        }
      }
    }
    // Verifying the patch files. Failure falls back to a full download, and success applies the
    // patches.
    state<ChannelState.PatchVerifying> {
      on<ChannelEvent.VerificationFailed> { from, event ->
        ChannelState.Downloading(from.channel, from.tool as EphemeralTool, from.changeOptions, from.build)
      }
      on<ChannelEvent.VerificationSuccessful> { from, event ->
        ChannelState.Patching(from.channel, from.tool, from.changeOptions, from.build, from.patches)
      }
      on<ChannelEvent.Request.Cancel> { from, _ ->
        abortInstallation(from, trl("Cancelled"))
      }
      on<ChannelEvent.ToolInstanceChanged> { from, event ->
        ChannelState.PatchVerifying(event.toolInstance.channel, event.toolInstance.tool, from.changeOptions, from.build, from.patches)
      }
    }
    // Applying the patches. Failure falls back to a full download, and success installs from the
    // patched directory.
    state<ChannelState.Patching> {
      on<ChannelEvent.PatchingFailed> { from, event ->
        ChannelState.Downloading(from.channel, from.tool as EphemeralTool, from.changeOptions, from.build)
      }
      on<ChannelEvent.PatchingSuccessful> { from, event ->
        ChannelState.Installing(from.channel, from.tool as EphemeralTool, from.changeOptions, from.build, event.directory)
      }
      on<ChannelEvent.Request.Cancel> { from, _ ->
        abortInstallation(from, trl("Cancelled"))
      }
      on<ChannelEvent.ToolInstanceChanged> { from, event ->
        ChannelState.Patching(event.toolInstance.channel, event.toolInstance.tool, from.changeOptions, from.build, from.patches)
      }
    }
    // Running a configurator on the tool. Every outcome returns to Idle, and only `Completed`
    // takes the channel and tool from the event.
    state<ChannelState.ApplyingConfigurator> {
      on<ChannelEvent.Completed> { from, event ->
        ChannelState.Idle(event.channel, event.tool, from.changeOptions)
      }
      on<ChannelEvent.Failed> { from, _ ->
        ChannelState.Idle(from.channel, from.tool, from.changeOptions)
      }
      on<ChannelEvent.Request.Cancel> { from, _ ->
        ChannelState.Idle(from.channel, from.tool, from.changeOptions)
      }
      on<ChannelEvent.ToolInstanceChanged> { from, event ->
        ChannelState.ApplyingConfigurator(
          event.toolInstance.channel,
          event.toolInstance.tool,
          from.changeOptions,
          from.configurator
        )
      }
    }

    // A configurator waits for the tool to be closed and keeps its terminator. A newer request
    // replaces the stored configurator but keeps the terminator.
    state<ChannelState.ConfigurationPending> {
      on<ChannelEvent.ConfigurationOnClosedToolRequired> { from, event ->
        ChannelState.ConfigurationPending(
          from.channel,
          from.tool,
          from.changeOptions,
          from.terminator,
          event.configurator
        )
      }
      on<ChannelEvent.ToolInstanceChanged> { from, event ->
        ChannelState.ConfigurationPending(
          event.toolInstance.channel,
          event.toolInstance.tool,
          from.changeOptions,
          from.terminator,
          from.configurator
        )
      }
      on<ChannelEvent.Completed> { from, event ->
        ChannelState.ApplyingConfigurator(
          from.channel,
          from.tool,
          from.changeOptions,
          from.configurator
        )
      }
      on<ChannelEvent.Failed> { from, _ ->
        ChannelState.Idle(from.channel, from.tool, from.changeOptions)
      }
      on<ChannelEvent.Request.Cancel> { from, _ ->
        ChannelState.Idle(from.channel, from.tool, from.changeOptions)
      }
    }

    // Resetting settings leaves only on `Completed`, back to Idle with the event's channel and
    // tool.
    state<ChannelState.ResettingSettings> {
      on<ChannelEvent.Completed> { from, event ->
        ChannelState.Idle(event.channel, event.tool, from.changeOptions)
      }
    }

    // Uninstalling. Success ends in Uninstalled, and either failure event returns to Idle with the
    // instance unchanged.
    state<ChannelState.Uninstalling> {
      on<ChannelEvent.Uninstalled> { from, event ->
        ChannelState.Uninstalled(from.channel, from.tool)
      }
      on<ChannelEvent.Failed> { from, event ->
        ChannelState.Idle(from.channel, from.tool, from.changeOptions)
      }
      on<ChannelEvent.UninstallFailed> { from, _ ->
        ChannelState.Idle(from.channel, from.tool, from.changeOptions)
      }
      on<ChannelEvent.ToolInstanceChanged> { from, event ->
        from
      }
    }
  }.build()

/**
 * Turns an update option into the next state. A null option, or change options that are not ready
 * to apply, leave `current` unchanged. The history check only logs.
 */
private fun updateTo(current: ChannelState, updateMethod: ToolUpdate?): ChannelState =
  if (updateMethod != null && !current.changeOptions.isReadyToApply()) {
    // The request is logged with the target build id and the current status, and then dropped.
    Logger.warn(
      "Request to update '${current.channel.installationDirectory}' to build=${updateMethod.build.build.id} is ignored," +
        " because tool status is ${current.changeOptions.status}"
    )
    current
  }
  else {
    // An empty history means there is no earlier build to downgrade to. The warning is not logged
    // for the toolbox application itself.
    if (current.channel.history.toolBuilds.isEmpty()) {
      if (current.tool.toolId != WellKnownApplications.toolbox) {
        Logger.warn("Channel history is empty for ${current.channel.displayNameWithVersion(current.tool)}, downgrade will not be possible")
      }
    }
    else {
      Logger.info("Channel history is not empty for ${current.channel.displayNameWithVersion(current.tool)}, downgrade will be possible")
    }

    // A full update downloads the whole build, patches are downloaded when available, and a null
    // option returns `current`.
    when (updateMethod) {
      is ToolUpdate.Full -> {
        ChannelState.Downloading(current.channel, current.tool, current.changeOptions, updateMethod.build)
      }
      is ToolUpdate.Patches -> {
        // Patch updates apply to an existing installation, so the tool is cast to InstalledTool.
        ChannelState.PatchDownloading(current.channel, current.tool as InstalledTool, current.changeOptions, updateMethod.build, updateMethod.patches)
      }
      null -> {
        current
      }
    }
  }

/**
 * Ends a cancelled or failed install step. An already-installed tool returns to Idle with
 * `updating` cleared, and its error reason is dropped. A first install becomes
 * InstallationUnsuccessful and keeps the reason.
 */
private fun abortInstallation(current: ChannelState, reason: LocalizableString) = when (val tool = current.tool) {
  is InstalledTool -> ChannelState.Idle(current.channel.copy(updating = false), tool, current.changeOptions)
  is InstallingTool -> ChannelState.InstallationUnsuccessful(current.channel, tool, reason)
}
