package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.common.coroutines.flow.combineStates
import com.jetbrains.toolbox.common.coroutines.flow.mapState
import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.tools.model.AvailableTools
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ToolDescription
import com.jetbrains.toolbox.tools.model.ToolWithVersions
import com.jetbrains.toolbox.tools.model.VersionWithBuilds
import com.jetbrains.toolbox.viewmodel.displayNameStateFlow
import com.jetbrains.toolbox.viewmodel.InstallProgressViewState
import com.jetbrains.toolbox.viewmodel.ToolUpdateFooterViewState
import com.jetbrains.toolbox.viewmodel.progress.impl.ActionProgressViewModelImpl
import com.jetbrains.toolbox.viewmodel.tools.InstalledToolViewState
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import name.kropp.kotlinx.gettext.I18n

/**
 * Instances come only from create(), which builds the state flow this class reads.
 */
class WhatsNewInInstalledToolViewModelImpl private constructor(
    private val channelId: ChannelId,
    override val state: StateFlow<WhatsNewInInstalledToolUiState>,
    private val toolStateManager: ToolStateManager,
    private val scope: CoroutineScope
) : WhatsNewInInstalledToolViewModel {

    /**
     * Fire-and-forget: returns before the update starts, so any failure surfaces inside scope, not
     * to the caller.
     */
    override fun update() {
        scope.launch {
            toolStateManager.update(channelId)
        }
    }

    override fun cancelUpdate() {
        scope.launch {
            toolStateManager.cancelInstallOrUpdate(channelId)
        }
    }

    override fun skipUpdate() {
        scope.launch {
            // Reads the state as it is when the coroutine runs, not when the call was made; with
            // no pending update or no distribution id, nothing is skipped.
            state.value.footer?.whatsNewInTool?.update?.distributionId?.let {
                toolStateManager.skipUpdate(
                    channelId,
                    it.buildNumber
                )
            }
        }
    }

    companion object {
        suspend fun create(
            channelId: ChannelId,
            displayForUpdate: Boolean,
            toolStateManager: ToolStateManager,
            toolSettingsManager: ToolSettingsManager,
            i18nState: StateFlow<I18n>,
            scope: CoroutineScope
        ): WhatsNewInInstalledToolViewModelImpl {
            val toolEntryState: StateFlow<Pair<ToolWithVersions?, ToolDescription>> =
                combineStates(
                    toolStateManager.availableTools,
                    toolStateManager.orderedTools.mapState { list ->
                        list.find { (it, _) ->
                            channelId.equals(it)
                        }
                    }
                ) { availableToolsModel: AvailableTools, installedTool: Pair<ChannelId, ToolDescription>? ->
                    if (installedTool == null) {
                        // Throws instead of producing a state, so this must only be created for a
                        // channel present in orderedTools.
                        error("Couldn't find installed tool($channelId)")
                    }
                    val (_, toolState) = installedTool

                    // The first element is null when availableTools has no entry for this toolId;
                    // installed-build notes then come out null.
                    Pair(
                        availableToolsModel.tools[toolState.toolId],
                        toolState
                    )
                }

            val state = combineStates(
                toolEntryState,
                toolSettingsManager.getSettings(channelId),
                i18nState
            ) { (toolModel, toolState), toolSettings, i18n ->
                if (toolSettings == null) {
                    // Settings are required for the display names below, so a missing entry fails
                    // the same way.
                    error("No settings available for channel $channelId")
                }

                // Build ids are searched across every version, because the installed build is not
                // tied to a version here.
                val matchingBuild = toolModel?.versions?.flatMap { version: VersionWithBuilds ->
                    version.builds
                }?.find { it.id == toolState.buildNumber }

                val matchingVersion = toolModel?.versions?.find { versionWithBuilds: VersionWithBuilds ->
                    versionWithBuilds.version.name == toolState.versionName
                }?.version

                val updateItem = InstalledToolViewState.UpdateItem.from(toolState)

                // Update mode shows the pending update's notes; otherwise the installed build's
                // notes, falling back to its version's notes.
                val whatsNewToDisplay = if (displayForUpdate) {
                    updateItem?.whatsNew
                } else {
                    matchingBuild?.whatsNew ?: matchingVersion?.whatsNew
                }
                val currentProgress = toolState.state is ToolDescription.Companion.State.Updating
                // The footer stays visible during a running operation other than uninstall, not
                // only once an update is ready to apply.
                val hasUpdateToApply = updateItem != null && (updateItem.isReadyToApply || (!toolState.state.isIdle() && !toolState.state.isUninstalling()))

                val toolNameToDisplay = when {
                    // Falls back to the installed name when the update has no display name of its
                    // own.
                    displayForUpdate && updateItem != null -> updateItem.displayName ?: toolState.toolNameWithoutVersion(toolSettings)
                    displayForUpdate -> toolState.toolNameWithoutVersion(toolSettings)
                    else -> toolState.toolNameWithVersion(toolSettings)
                }

                WhatsNewInInstalledToolUiState(
                    displayName = toolNameToDisplay,
                    toolId = toolState.toolId,
                    buildNumber = toolState.buildNumber,
                    whatsNew = whatsNewToDisplay,
                    footer = updateItem?.let { update ->
                        ToolUpdateFooterViewState(
                            whatsNewInTool = InstalledToolViewState.WhatsNewInToolViewState(
                                toolId = toolState.toolId,
                                toolName = toolState.toolNameWithoutVersion(toolSettings),
                                channelId = channelId,
                                version = toolState.versionName,
                                buildNumber = toolState.buildNumber,
                                update = update
                            ),
                            installProgressViewState = InstallProgressViewState(
                                displayNameStateFlow(toolState.state, i18n),
                                (toolState.state as? ToolDescription.Companion.State.Updating)?.progressState?.let {
                                    // Takes i18nState rather than the current i18n, so progress
                                    // text can follow later language changes.
                                    ActionProgressViewModelImpl(it, i18nState)
                                }
                            ),
                            isInstalling = currentProgress,
                            showChangelog = !displayForUpdate && update.whatsNew != null,
                        )
                    },
                    showFooter = hasUpdateToApply
                )
            }

            return WhatsNewInInstalledToolViewModelImpl(
                channelId = channelId,
                state = state,
                toolStateManager = toolStateManager,
                scope = scope
            )
        }

    }
}
