/*
 * Builds the self-update view for the toolbox application from the tool manager model, the
 * settings and the available tools, recomputing it through combineStates whenever any of the three
 * changes. It also looks up the release notes of the running build and starts an update through
 * the tool manager. It writes a chosen update quality back into settings, and that change then
 * flows back into state as the new selected option.
 */
package com.jetbrains.toolbox.viewmodel.selfUpdate.local

import com.jetbrains.toolbox.Build
import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.feed.ApplicationQuality
import com.jetbrains.toolbox.feed.WhatsNew
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.settings.SettingsManager
import com.jetbrains.toolbox.tools.WellKnownApplications
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewModel
import com.jetbrains.toolbox.viewmodel.selfUpdate.SelfUpdateViewState
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolSettingsViewState

import kotlinx.coroutines.flow.StateFlow

class LocalSelfUpdateViewModel(
    private val toolManager: ToolManager,
    private val settingsManager: SettingsManager,
    private val availableTools: StateFlow<AvailableTools>,
) : SelfUpdateViewModel {
    override val state =
        combineStates(toolManager.model, settingsManager.settings, availableTools) { tools, settings, available ->
            val channel = tools[WellKnownChannelId.toolbox]
            // This is null when there is no toolbox channel or the channel offers no update, and
            // that case leads to the empty-version branch below.
            val update = channel?.changeOptions?.update
            // The selected option is identified only by the quality's order number, which matches
            // the order field of the UpdateOption entries built below.
            val selectedUpdateToOption = settings.update.filter.quality.order
            val versions = available.tools[WellKnownApplications.toolbox]
            // Each quality found among the toolbox versions is listed once, sorted by order; for
            // example, versions with orders 2, 0 and 2 give two options, 0 then 2. If there is no
            // toolbox entry, the list is empty.
            val updateToOptions = versions?.versions?.map {
                it.version.quality
            }?.distinct()?.sortedBy { it.order }?.map { applicationQuality ->
                InstalledToolSettingsViewState.UpdateOption(
                    applicationQuality.order,
                    applicationQuality.name,
                    applicationQuality.description,
                    false,
                    applicationQuality.avoidBetterQualities
                )
            } ?: emptyList()

            if (update == null) {
                // The first flag is true unless the channel is Idle or Refreshing, and a missing
                // channel (null) also gives true.
                SelfUpdateViewState(
                    channel !is ChannelState.Idle && channel !is ChannelState.Refreshing,
                    false, "", "", null, updateToOptions, selectedUpdateToOption
                )
            } else {
                val version = update.build.version.name
                // The update's version name is shown on its own and inside the "Toolbox App
                // <version>" title, together with that build's whatsNew.
                SelfUpdateViewState(
                    channel !is ChannelState.Idle && channel !is ChannelState.Refreshing,
                    true,
                    version,
                    "Toolbox App $version",
                    update.build.build.whatsNew,
                    updateToOptions,
                    selectedUpdateToOption
                )
            }
        }

    override fun getWhatsNewInCurrentBuild(): WhatsNew? {
        // Searches the builds of every toolbox version for the one whose id equals
        // Build.buildNumber. The result is null if toolbox is absent or no build matches.
        return availableTools.value.tools[WellKnownApplications.toolbox]?.versions?.flatMap { it.builds }
            ?.firstOrNull { build -> build.id == Build.buildNumber }?.whatsNew
    }

    override fun update() {
        toolManager.update(WellKnownChannelId.toolbox)
    }

    override fun changeUpdateTo(option: InstalledToolSettingsViewState.UpdateOption) {
        // Rebuilds an ApplicationQuality from the option's fields, reversing the mapping done in
        // state, so that the quality inside the update filter is the only thing replaced.
        settingsManager.updateSettings { currentSettings ->
            currentSettings.copy(
                update = currentSettings.update.copy(
                    filter = currentSettings.update.filter.copy(
                        quality = ApplicationQuality(
                            option.description,
                            option.text,
                            option.order,
                            option.avoidBetterQualities,
                        )
                    )
                )
            )
        }
    }
}
