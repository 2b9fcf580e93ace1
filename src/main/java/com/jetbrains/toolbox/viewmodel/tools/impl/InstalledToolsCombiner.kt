/*
 * Turns one combined snapshot of tool inputs into the list of installed-tool view states and emits
 * that list to a flow collector. The invoke operator reads indexes 1 through 7 of the values array
 * and ignores index 0. It drops terminal tools and tools without settings. For each remaining
 * channel it derives update, skipped-update and downgrade items, an enterprise notice, a restart
 * reason and the flags that gate the tool's actions. It reads remote mode, i18n, the clock and
 * settings from the view model it holds.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.i18n.notr
import com.jetbrains.toolbox.i18n.trld
import com.jetbrains.toolbox.i18n.trll
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.tools.CompactToolSettings
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.UninstallResult
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.licensing.validAt
import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toDeprecatedInstant
import kotlinx.datetime.toLocalDateTime

/**
 * Holds nothing but the view model, so every call rebuilds all view states from the given snapshot
 * and carries no state over from earlier calls.
 */
internal class InstalledToolsCombiner(
  private val viewModel: ToolsListViewModelImpl,
) {
  suspend operator fun invoke(collector: FlowCollector<DisplayedInstalledTools.Tools>, values: Array<*>) {
    // Casts are unchecked and rely on the position of each value in the array; changing the order
    // in which the inputs are combined silently breaks these casts at runtime.
    val toolDescriptions = values[1] as List<Pair<ChannelId, ToolDescription>>
    val toolSettings = values[2] as Map<ChannelId, CompactToolSettings>
    val toolStatus = values[3] as Map<ChannelId, ToolStatus>
    // Null is kept distinct from false here so that an unset value can be treated as permitted
    // below.
    val uninstallationAllowed = values[4] as Boolean?
    val buildVersionDetectionEnabled = values[5] as Boolean

    // Only the CONFIGURING_BY_ENTERPRISE reason in this map is consulted, and only for the final
    // isBeingConfiguredByEnterprise flag.
    val launchProhibitionMap = values[6] as Map<ChannelId, Set<LaunchRestrictionManager.LaunchProhibitionReason>>
    // This feeds only needsEnterpriseConfiguration; when it is false, no tool is reported as
    // needing enterprise configuration.
    val isTbeRestrictedMode = values[7] as Boolean

    // A null setting counts as permitted; only an explicit false blocks uninstalling.
    val allowUninstall = uninstallationAllowed == true || uninstallationAllowed == null

    // mapNotNull keeps the order of toolDescriptions, so the displayed list follows the order of
    // that input minus the dropped entries.
    val combined = toolDescriptions.mapNotNull { (channelId, description) ->
      if (description.state is ToolDescription.State.Terminal) return@mapNotNull null
      // A tool with no settings entry is skipped, so every displayed tool has settings for its
      // name and split-mode option.
      val isSetSettings = toolSettings[channelId] ?: return@mapNotNull null
      // The channel equal to WellKnownChannelId.toolbox loses settings, running, uninstalling and
      // the other-versions option further down.
      val isTb = channelId == WellKnownChannelId.toolbox
      // A channel missing from the status map counts as UNKNOWN, so it is never reported as
      // running and never triggers a running-tool restart reason.
      val currentToolStatus = toolStatus[channelId] ?: ToolStatus.UNKNOWN
      val availableBuild = description.changeOptions
      val changeOptionsStatus = availableBuild.status
      // Branch builds get no update offer. Only this item receives the failed-update data; the
      // skipped-update and downgrade items pass null for it.
      val updateItem = if (description.supportsUpdateAndUninstall &&
        description.revisionInfo?.branchName == null) {
        availableBuild.update?.let {
          InstalledToolViewState.UpdateItem.from(it, changeOptionsStatus, availableBuild.failedUpdate)
        }
      }
      else null

      // Unlike the update and downgrade items, a skipped update is not hidden for branch builds.
      val skippedUpdate = if (description.supportsUpdateAndUninstall) {
        availableBuild.skippedUpdate?.let {
          InstalledToolViewState.UpdateItem.from(it, changeOptionsStatus, null)
        }
      }
      else null

      val downgrade = if (description.supportsUpdateAndUninstall &&
        description.revisionInfo?.branchName == null) {
        availableBuild.downgrade?.let {
          InstalledToolViewState.UpdateItem.from(it, changeOptionsStatus, null)
        }
      }
      else null

      // This value is passed as isIdle. The view state's isEnabled comes from the organization
      // allow-list result computed below.
      val isEnabled = description.state is ToolDescription.State.Idle
      // Both conditions are needed: an idle tool whose change options are not ready to apply
      // cannot be updated.
      val updatable = description.state is ToolDescription.State.Idle && availableBuild.isReadyToApply
      // The menu stays available while an update is pending, although the tool is then neither
      // enabled nor updatable.
      val skippable = description.state is ToolDescription.State.Idle ||
        description.state is ToolDescription.State.UpdatePending

      val runAsModes = description.toRunAsModes(viewModel.isRemote)

      // A tool without an enterprise notification stays allowed and gets no notice.
      var allowed = true
      var organizationAllowListMessage: InstalledToolViewState.Notice? = null
      // The deadline is reduced to a date in the system's default time zone. The same date fills
      // both the warning text and the error text.
      description.enterprise?.let { notification ->
        val deadline = trld(notification.deadline.toLocalDateTime(TimeZone.currentSystemDefault()).date)
        // An expired notice forbids the tool, and that flag is also passed to every child tool.
        allowed = !notification.isExpired
        organizationAllowListMessage = if (allowed) InstalledToolViewState.Notice(
          level = InstalledToolViewState.Notice.Level.Warning,
          "This IDE version is not allowed in your organization. Update it by {{date}}.".trll("date" to deadline),
          tooltip = notification.description.notr(),
        ) else InstalledToolViewState.Notice(
          level = InstalledToolViewState.Notice.Level.Error,
          "This IDE version is not allowed in your organization since {{date}}".trll("date" to deadline),
          tooltip = notification.description.notr(),
        )
      }

      // This shadows the status map read at the top; from here on, toolStatus is the formatted
      // status for this tool.
      val toolStatus = description.toToolStatus(viewModel.i18n)

      // What's new data is attached only when the update item changes the version or build, has
      // whats-new content, and the tool supports updates. Otherwise the update version view state
      // gets a null whatsNew.
      val updateAvailableVersion = description.release().let { item ->
        val update = updateItem?.takeIf { description.changesVersionOrBuild(it) && it.whatsNew != null }
        val whatsNew = update?.let {
          InstalledToolViewState.WhatsNewInToolViewState(description.toolId,
            description.toolNameWithoutVersion(toolSettings = isSetSettings),
            channelId,
            description.versionName,
            description.buildNumber,
            it
          ).takeIf { description.supportsUpdateAndUninstall }
        }
        // showBuild also requires detection to be enabled. With detection off, a known build is
        // still reported through buildKnown but not shown.
        val isBuildNumberKnown = description.isBuildKnown()
        InstalledToolViewState.ToolDescriptionViewState(
          status = toolStatus,
          version = item.toVersionViewState(),
          updateVersion = (item.update?.takeIf { description.supportsUpdateAndUninstall })?.toUpdateVersionViewState(whatsNew),
          showBuild = buildVersionDetectionEnabled && isBuildNumberKnown,
          versionNote = getAdditionalVersionInfo(description, viewModel.i18n.value),
          notice = organizationAllowListMessage,
          localCounterpartStatus = description.counterpartStatus.toLocalCounterpartStatus(),
          revisionInfo = description.revisionInfo,
          buildKnown = isBuildNumberKnown,
        )
      }

      val state = description.state
      // Only the configuration-pending and update-pending states can ask for a restart. Every
      // other state yields null.
      val reasonForRestart = when (state) {
        is ToolDescription.State.ConfigurationPending -> when {
          // A running tool takes precedence: it asks for a normal restart even if an earlier
          // attempt to stop it failed.
          currentToolStatus == ToolStatus.RUNNING ->
            InstalledToolViewState.ReasonForRestart.ConfigurationUpdate

          // This branch is reached only when the tool is not running and the earlier stop attempt
          // failed, so a forced update is requested.
          state.restartState is ChannelState.SupportRestart.State.FailedToStopTool ->
            InstalledToolViewState.ReasonForRestart.ForceConfigurationUpdate

          else -> null
        }

        is ToolDescription.State.UpdatePending -> when (state.restartState) {
          // The restart machinery is idle here. While a tool is stopping, no reason is shown, so
          // the prompt is not offered again during the stop.
          ChannelState.SupportRestart.State.Idle ->
            when {
              // For example, a running tool with a pending update gets UpdateReady carrying the
              // pending version name, whatever the uninstall reason says.
              currentToolStatus == ToolStatus.RUNNING ->
                InstalledToolViewState.ReasonForRestart.UpdateReady(state.updateVersionName)

              // The smart cast on state.reason makes the processes list available through the
              // local val.
              state.reason is UninstallResult.Running -> {
                val running = state.reason
                // A blocking process started from the tool's own directory means the tool itself
                // must restart. Any other process only needs the update to be continued.
                if (running.processes.any { it.fromToolDirectory }) {
                  InstalledToolViewState.ReasonForRestart.UpdateReady(state.updateVersionName)
                }
                else {
                  InstalledToolViewState.ReasonForRestart.ContinueUpdate
                }
              }

              else -> null
            }

          is ChannelState.SupportRestart.State.FailedToStopTool ->
            InstalledToolViewState.ReasonForRestart.ContinueUpdate

          is ChannelState.SupportRestart.State.ToolIsStopping -> null
        }

        else -> null
      }

      // As with updates, branch builds never show the new-version marker.
      val hasNew = description.whatsNewAvailable && description.revisionInfo?.branchName == null

      // needsEnterpriseConfiguration is true only when restricted mode is on, the configuration is
      // not applied, and the app is not remote with the integration disabled. For example, remote
      // with the integration off always gives false, while a local restricted tool without applied
      // configuration gives true. The license is kept only if it is valid at the view model
      // clock's current instant. runInSplitMode is null in remote mode.
      InstalledToolViewState(
        toolId = description.toolId,
        channelId = channelId,
        name = description.toolNameWithoutVersion(toolSettings = isSetSettings),
        version = description.versionName,
        build = description.buildNumber,
        vendor = description.vendor,
        icon = description.icon?.image,
        canBeUpdated = updatable,
        canUpdateBeSkipped = skippable,
        updateItem = updateItem,
        skippedUpdateItem = skippedUpdate,
        downgradeItem = downgrade,
        description = updateAvailableVersion,
        isIdle = isEnabled,
        isInstalled = description.state.isInstalled,
        isEnabled = allowed,
        hasWhatsNew = hasNew,
        hasSetupWizard = description.reSharper != null,
        toolStatus = currentToolStatus,
        isRunning = currentToolStatus == ToolStatus.RUNNING,
        isUnmanaged = description.isUnmanaged,
        runAsModes = runAsModes,
        runInSplitMode = if (viewModel.isRemote) null else isSetSettings.runInSplitMode,
        childTools = description.childTools?.map {
          // The executable fills both the first and the fifth argument. Each child inherits the
          // parent's allow-list result and the parent's default run-as mode.
          InstalledToolViewState.ChildTool(it.executable,
            it.title,
            it.icon?.image,
            allowed,
            it.executable,
            it.arguments,
            runAsModes.default)
        } ?: emptyList<InstalledToolViewState.ChildTool>(),
        otherVersionsAreAvailable = description.otherVersionsAreAvailable && !isTb && description.revisionInfo?.branchName == null,
        isUninstallationAllowed = allowUninstall && !isTb && description.supportsUpdateAndUninstall,
        settingsAvailable = !isTb,
        canRun = !isTb && description.state.isLaunchable,
        licenseInfo = description.licenseInfo?.let { it.takeIf { it.validAt(viewModel.clock.now().toDeprecatedInstant()) } },
        supportsUpdates = description.supportsUpdateAndUninstall,
        supportsLogs = description.supportsLogs,
        vendorInstalled = description.vendorInstalled,
        reasonForRestart = reasonForRestart,
        needsEnterpriseConfiguration = !(viewModel.isRemote && !viewModel.settingsManager.settings.value.internal.enableJbidesRdIntegration || !isTbeRestrictedMode || description.isEnterpriseConfigurationApplied),
        isBeingConfiguredByEnterprise = launchProhibitionMap[channelId]?.contains(LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE) == true,
      )
    }
    // Each call emits exactly one list, which can be empty.
    collector.emit(DisplayedInstalledTools.Tools(combined))
  }
}
