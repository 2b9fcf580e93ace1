/*
 * Builds the self-update banner state for the toolbox app by combining three state flows: the tool
 * manager model, the settings and the available tools. The same three sources feed the actions.
 * update() asks the tool manager to update the toolbox channel. changeUpdateTo() writes the chosen
 * quality into the settings, and the next settings value shows it again as the selected option.
 * getWhatsNewInCurrentBuild() reads the current value of the available tools without subscribing.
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

/**
 * A view model backed by a local state
 */
class LocalSelfUpdateViewModel(
    private val toolManager: ToolManager,
    private val settingsManager: SettingsManager,
    private val availableTools: StateFlow<AvailableTools>,
) : SelfUpdateViewModel {

    /**
     * The lambda maps the latest tool model, settings and available tools to one view state, so
     * the banner follows changes in any of the three.
     */
    override val state: StateFlow<SelfUpdateViewState> =
        toolManager.model.combineStates(settingsManager.settings, availableTools) { tools, settings, available ->
            val updateState = tools[WellKnownChannelId.toolbox]

            // This is the order of the quality currently stored in the update filter, passed
            // through unchanged as the selected option.
            val updateOptions = settings.update.filter.quality.order

            val release = available.tools[WellKnownApplications.toolbox]

            // Makes one option per distinct quality across the toolbox release's versions, in
            // ascending order. For example, versions with qualities of orders 2, 1, 2 give two
            // options: order 1, then order 2. It is an empty list when the release or its versions
            // are absent.
            val updateToOptions = release?.versions?.let { versions ->
                versions.map { it.version.quality }.distinct()
                    .sortedBy { it.order }.map {
                        // The options built here never include EAP.
                        InstalledToolSettingsViewState.UpdateOption(
                            order = it.order,
                            text = it.name,
                            description = it.description,
                            includeEap = false,
                            avoidBetterQualities = it.avoidBetterQualities,
                        )
                    }
            } ?: emptyList()

            // A null update means the toolbox channel has no pending update or is missing from the
            // model, so the banner is hidden.
            val update = updateState?.changeOptions?.update
            if (update == null) {
                // updateRunning is true when updateState is null too, because null is neither Idle
                // nor Refreshing.
                SelfUpdateViewState(
                    updateRunning = updateState !is ChannelState.Idle && updateState !is ChannelState.Refreshing,
                    visible = false,
                    toolName = "",
                    buildVersion = "",
                    whatsNew = null,
                    updateToOption = updateToOptions,
                    selectedUpdateToOption = updateOptions,
                )
            } else {
                // The version name fills toolName as it is and fills buildVersion with a product
                // prefix.
                val buildVersion = update.build.version.name

                SelfUpdateViewState(
                    updateRunning = updateState !is ChannelState.Idle && updateState !is ChannelState.Refreshing,
                    visible = true,
                    toolName = buildVersion,
                    buildVersion = "Toolbox App $buildVersion",
                    whatsNew = update.build.build.whatsNew,
                    updateToOption = updateToOptions,
                    selectedUpdateToOption = updateOptions,
                )
            }
        }

    /**
     * Searches the builds of every toolbox version for an id equal to the running build number. It
     * returns null when the release, its versions or a matching build is missing.
     */
    override fun getWhatsNewInCurrentBuild(): WhatsNew? {
        val mine = availableTools.value.tools[WellKnownApplications.toolbox]

        val builds = mine?.versions?.flatMap { it.builds }

        return builds?.find {
            it.id == Build.buildNumber
        }?.whatsNew
    }

    override fun update() {
        toolManager.update(WellKnownChannelId.toolbox)
    }

    /**
     * Replaces the filter's quality with one rebuilt from the option's fields. All other settings
     * are kept through the nested copies, and includeEap is not stored.
     */
    override fun changeUpdateTo(option: InstalledToolSettingsViewState.UpdateOption) {
        settingsManager.updateSettings { old ->
            old.copy(
                update = old.update.copy(
                    filter = old.update.filter.copy(quality = ApplicationQuality(
                        description = option.description,
                        name = option.text,
                        order = option.order,
                        avoidBetterQualities = option.avoidBetterQualities,
                    ))
                )
            )
        }
    }
}
