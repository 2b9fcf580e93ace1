/*
 * Turns the latest values of eight upstream flows into one list of row states for the
 * installed-tools list, and recomputes it whenever any of them changes. The values are read by
 * position, so the flows array must supply them in this order: localized strings, tool
 * descriptions, per-channel settings, statuses, uninstall permission, the show-installed-build
 * flag, launch prohibitions and the Tbe flag. For each channel it drops terminal or unconfigured
 * tools, then derives the update, run-as, entitlement notice, version text and permission fields,
 * partly from the view model's remote mode, clock and settings. The file-level suppression lets it
 * call the internal combineInternal and image members.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.platform.OS
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.i18n.trd
import com.jetbrains.toolbox.interop.RunAsMode
import com.jetbrains.toolbox.platform.image.internal.image
import com.jetbrains.toolbox.settings.SelfSettings
import com.jetbrains.toolbox.tools.CompactToolSettings
import com.jetbrains.toolbox.tools.LaunchRestrictionManager
import com.jetbrains.toolbox.tools.ToolStatus
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.licensing.validAt
import com.jetbrains.toolbox.viewmodel.tools.DisplayedInstalledTools
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.combineInternal
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * Helper flow that combines all the flows we care about to produce the displayed installed tools.
 */
private class InstalledToolsCombinedFlow(private val flows: Array<Flow<Any?>>,
                                         private val viewModel: ToolsListViewModelImpl) : Flow<DisplayedInstalledTools.Tools> {
    /**
     * The casts below are unchecked because each element arrives as Any?, so a flow placed at the
     * wrong index fails only at runtime, or not at all for erased generic types.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<DisplayedInstalledTools.Tools>) {
        // Nothing is emitted until every flow has produced a value. After that, each new value
        // from any flow reruns this block with the latest value of every flow, held in an array
        // the factory sizes to the number of flows.
        collector.combineInternal(flows, { arrayOfNulls<Any?>(flows.size) }) {
            // This I18n is the flow's current value and is used for the notice and build texts.
            // The description mode and additional version info below read viewModel.i18n instead.
            val i18n = it[0] as I18n
            val toolsModel = it[1] as List<Pair<ChannelId, ToolDescription>>
            val installedToolsSettings = it[2] as Map<ChannelId, CompactToolSettings>
            val statuses = it[3] as Map<ChannelId, ToolStatus>
            val uninstallAllowed = it[4] as Boolean?
            val showInstalledBuild = it[5] as Boolean
            val isLaunchProhibited = it[6] as Map<ChannelId, Set<LaunchRestrictionManager.LaunchProhibitionReason>>
            val isTbe = it[7] as Boolean

            // Only an explicit false forbids uninstalling; true and null both allow it.
            val isUninstallationAllowed = uninstallAllowed == true || uninstallAllowed == null

            val toolsToDisplay = mutableListOf<InstalledToolViewState>()
            toolsModel.forEach { (channelId, installedTool) ->
                val localToolId = channelId.value

                // Tools in a terminal state get no row at all.
                if (installedTool.state is ToolDescription.Companion.State.Terminal) {
                    return@forEach
                }

                // A channel with no settings entry is also dropped, so the output can be shorter
                // than toolsModel.
                val toolSettings = installedToolsSettings[ChannelId(localToolId)] ?: return@forEach
                // The Toolbox channel itself stays listed but is denied uninstall, customisation,
                // launch and the other-versions flag below.
                val isToolbox = localToolId == WellKnownChannelId.toolbox.value
                // A channel without a reported status is shown as UNKNOWN rather than dropped.
                val status = statuses[ChannelId(localToolId)] ?: ToolStatus.UNKNOWN

                val changeOptions = installedTool.changeOptions
                val updateStatus = changeOptions.status
                // With no pending update, updateItem is null, which also turns off the what's-new
                // section below.
                val updateItem = changeOptions.update?.let { update ->
                    InstalledToolViewState.UpdateItem.from(update, updateStatus, changeOptions.failedUpdate)
                }

                // Idle also drives installingOrUpdating, which is its negation.
                val isIdle = installedTool.state is ToolDescription.Companion.State.Idle
                // Applying an update needs both an idle tool and change options that are ready, so
                // a tool that is installing or updating can't be updated again.
                val canBeUpdated = isIdle && changeOptions.isReadyToApply()
                // Unlike updating, skipping is also allowed while an update is pending.
                val canUpdateBeSkipped = isIdle || installedTool.state is ToolDescription.Companion.State.UpdatePending

                // A choice between admin and user defaults exists only for a local view model on
                // Windows, and the tool's runAsMode picks which one is the default there.
                val runAsModes = if (!viewModel.isRemote() && OS.isWindows()) {
                    if (installedTool.runAsMode == RunAsMode.RunAsAdministrator) {
                        InstalledToolViewState.RunAsModes.AdminByDefault
                    } else {
                        InstalledToolViewState.RunAsModes.UserByDefault
                    }
                } else {
                    InstalledToolViewState.RunAsModes.UserOnly // remote or non-Windows: no run as admin
                }

                var isVersionAvailableForEntitlement = false
                var installedToolNotice: InstalledToolViewState.Notice? = null
                val restrictionNotice = installedTool.enterprise?.notification
                if (restrictionNotice != null) {
                    // An unexpired restriction gives a Warning with the deadline to update by. An
                    // expired one gives an Error and marks the version unavailable, and that
                    // result also passes to the child tools.
                    isVersionAvailableForEntitlement = !restrictionNotice.isExpired()
                    installedToolNotice = if (isVersionAvailableForEntitlement) {
                        // The deadline is shown in the machine's current time zone.
                        val formattedDeadline = restrictionNotice.deadline.toLocalDateTime(TimeZone.currentSystemDefault())
                        InstalledToolViewState.Notice(
                            level = InstalledToolViewState.Notice.Level.Warning,
                            text = i18n.tr(
                                "This IDE version is not allowed in your organization. Update it by {{date}}.",
                                "date" to trd(i18n, formattedDeadline)), description = restrictionNotice.description)
                    } else {
                        val formattedDeadline = restrictionNotice.deadline.toLocalDateTime(TimeZone.currentSystemDefault())
                        InstalledToolViewState.Notice(
                            level = InstalledToolViewState.Notice.Level.Error,
                            text = i18n.tr(
                                "This IDE version is not allowed in your organization since {{date}}",
                                "date" to trd(i18n, formattedDeadline)),
                            description = restrictionNotice.description)
                    }
                } else {
                    isVersionAvailableForEntitlement = true // no enterprise restriction applies
                }

                // The content mode depends on the tool description and the view model's strings.
                val descriptionMode = toContentMode(installedTool, viewModel.i18n)

                // Both the version name and the build number must differ from the update's, so an
                // update that keeps the version name but brings a new build number shows no
                // what's-new.
                val shouldShowWhatsNew = updateItem?.whatsNew != null
                        && installedTool.versionName != updateItem.distributionId.versionName
                        && installedTool.buildNumber != updateItem.distributionId.buildNumber

                val targetBuild = installedTool.release()
                // The version text is the release's formatted version followed by ". " and the
                // additional info when there is any. With no additional info, orEmpty leaves just
                // the formatted version.
                val viewStateFormattedVersion = getAdditionalVersionInfo(installedTool, viewModel.i18n.value)?.let { ". $it" }.orEmpty().let {
                    "${targetBuild.getFormattedVersion(showInstalledBuild)}$it"
                }

                // The build text comes from the same release as the version text, with each label
                // translated through the flow's I18n.
                val viewStateFormattedBuild = targetBuild.getFormattedBuild { i18n.tr(it) }
                val counterPartStatus = installedTool.counterpartStatus.toLocalCounterpartStatus()
                toolsToDisplay +=
                    InstalledToolViewState(installedTool.toolId, channelId,
                        toolName = installedTool.toolNameWithoutVersion(toolSettings),
                        versionName = installedTool.versionName,
                        buildNumber = installedTool.buildNumber,
                        vendor = installedTool.vendor,
                        icon = installedTool.icon?.image,
                        canBeUpdated = canBeUpdated,
                        canUpdateBeSkipped = canUpdateBeSkipped,
                        updateItem = updateItem,
                        skippedUpdateItem = changeOptions.skippedUpdate?.let { InstalledToolViewState.UpdateItem.from(it, updateStatus, null) },
                        manualUpdateItem = changeOptions.downgrade?.let { InstalledToolViewState.UpdateItem.from(it, updateStatus, null) },
                        descriptionViewState = InstalledToolViewState.ToolDescriptionViewState(descriptionMode,
                            buildNumber = viewStateFormattedBuild,
                            version = viewStateFormattedVersion,
                            notice = installedToolNotice,
                            whatsNewViewState = if (shouldShowWhatsNew) InstalledToolViewState.WhatsNewInToolViewState(toolItemId = installedTool.toolId,
                                toolName = installedTool.toolNameWithoutVersion(toolSettings),
                                channelId = channelId,
                                versionName = installedTool.versionName,
                                buildNumber = installedTool.buildNumber,
                                updateItem = updateItem) else null,
                            counterPartStatus = counterPartStatus
                        ),
                        installingOrUpdating = !isIdle,
                        isInstalled = installedTool.state.isInstalled(),
                        isVersionAvailable = isVersionAvailableForEntitlement,
                        whatsNewAvailable = installedTool.whatsNewAvailable,
                        hasReSharper = installedTool.reSharper != null,
                        status = status,
                        isLaunching = status == ToolStatus.RUNNING,
                        unmanaged = installedTool.isUnmanaged,
                        availableRunAsModes = runAsModes,
                        runInSplitMode = if (viewModel.isRemote()) {
                            // not applicable in remote
                            null
                        } else {
                            // Locally the split-mode flag comes from the tool's settings; remotely
                            // the field is null.
                            toolSettings.runInSplitMode
                        },
                        childTools = installedTool.childTools?.map {
                            // Each child tool inherits the parent's entitlement result and the
                            // default of its run-as modes.
                            InstalledToolViewState.ChildTool(it.executable,
                                it.title,
                                it.icon?.image,
                                isVersionAvailableForEntitlement,
                                it.executable,
                                it.arguments,
                                runAsModes.default)
                        } ?: listOf(),
                        hasAnyVersionAvailableForEntitlement = installedTool.otherVersionsAreAvailable && !isToolbox,
                        isUninstallAllowed = isUninstallationAllowed && !isToolbox,
                        isCustomisationAllowed = !isToolbox,
                        isLaunchAllowed = !isToolbox && installedTool.state.isLaunchable(),
                        licenseInfo = installedTool.licenseInfo?.takeIf { it.validAt(viewModel.clock.now()) },
                        isAvailable = !(viewModel.isRemote() && !(viewModel.settingsManager.settings.value as SelfSettings).internal.enableJbidesRdIntegration)
                                && isTbe
                                && !installedTool.isEnterpriseConfigurationApplied,
                        isConfiguringByEnterprise = isLaunchProhibited[ChannelId(localToolId)]
                            ?.any { it == LaunchRestrictionManager.LaunchProhibitionReason.CONFIGURING_BY_ENTERPRISE } ?: false,
                    )
            }

            // One list, in toolsModel order, is emitted for each recomputation.
            emit(DisplayedInstalledTools.Tools(toolsToDisplay))
        }
    }
}
