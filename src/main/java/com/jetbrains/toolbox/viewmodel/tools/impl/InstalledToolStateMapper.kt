/*
 * Turns an installed tool's description, its settings and optional What's New data into one UI
 * state for a channel, or null when the tool or its settings are missing. The mapper is built once
 * per channel with a flag for update mode, then called as a function. Each call derives an update
 * item from the tool description and, only when one exists, builds a footer with progress and a
 * What's New entry. The shared i18n flow goes to the progress view model, while the i18n argument
 * labels the current state.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.tools.ToolSettings
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.WhatsNew
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState

import kotlinx.coroutines.flow.StateFlow

import org.tinylog.kotlin.Logger

class InstalledToolStateMapper(
    private val channelId: ChannelId,
    private val displayForUpdate: Boolean,
    private val i18nState: StateFlow<I18n>
) {
    operator fun invoke(
        whatsNew: WhatsNew?,
        toolState: ToolDescription?,
        toolSettings: ToolSettings?,
        i18n: I18n
    ): WhatsNewInInstalledToolUiState? {

        // A missing tool or missing settings yields null rather than a partial state, and both
        // cases are logged with the channel id.
        if (toolState == null) {
            Logger.warn(
                "Couldn't find installed tool(${
                    channelId
                })"
            )
            return null
        }
        if (toolSettings == null) {
            Logger.warn("No settings available for channel ${channelId}")
            return null
        }

        // Null when the tool has no update; then no footer is built and displayFooter is false.
        val update = InstalledToolViewState.UpdateItem.from(toolState)

        // Progress shows for busy states, but not while uninstalling or applying a configurator.
        val displayFooterProgress =
            toolState.state.let { !it.isIdle && !it.isUninstalling && !it.isApplyingConfigurator }

        // The footer shows for a ready update or while the tool is busy. For example, applying a
        // configurator with an update pending still shows the footer, but without progress.
        val displayFooter = update != null
                && (update.isReadyToApply || (!toolState.state.isIdle && !toolState.state.isUninstalling))

        // In update mode the update's name wins, falling back to the name without version;
        // otherwise the versioned name is used.
        val toolName = if (displayForUpdate) update?.displayName
            ?: toolState.toolNameWithoutVersion(toolSettings) else toolState.toolNameWithVersion(
            toolSettings
        )

        val toolId = toolState.toolId
        val buildNumber = toolState.buildNumber
        val whatsNewViewState = if (displayForUpdate) update?.whatsNew else whatsNew
        val footerState = update?.let {
            val whatsNewState = InstalledToolViewState.WhatsNewInToolViewState(
                toolId = toolState.toolId, toolName = toolState.toolNameWithoutVersion(toolSettings),
                channelId = channelId,
                version = toolState.versionName,
                build = toolState.buildNumber,
                update = update
            )
            val stateDisplayName = toolState.state.displayNameStateFlow(i18n)
            // Only an Updating state that has progress gets a progress view model; every other
            // state leaves it null.
            val actionProgressViewModel =
                (toolState.state as? ToolDescription.State.Updating)?.progressState?.let {
                    ActionProgressViewModelImpl(
                        it, i18nState
                    )
                }
            val installProgressViewState = InstallProgressViewState(
                title = stateDisplayName,
                actionProgress = actionProgressViewModel,
                isCancelable = toolState.state.isCancelable
            )
            ToolUpdateFooterViewState(
                whatsNewInTool = whatsNewState,
                installProgress = installProgressViewState,
                displayProgress = displayFooterProgress,
                displayWhatsNewLink = !displayForUpdate && update.whatsNew != null,
                toolName = toolState.toolNameWithoutVersion(toolSettings),
                update = update
            )
        }
        return WhatsNewInInstalledToolUiState(
            toolName = toolName,
            toolId = toolId,
            build = buildNumber,
            whatsNew = whatsNewViewState,
            footer = footerState,
            displayFooter = displayFooter
        )

    }
}
