/*
 * Builds the view model behind the "what's new" view of one installed tool channel. create merges
 * the tool's what's-new data, installed tool, settings and current I18n into one UI state through
 * InstalledToolStateMapper and shares it in the given scope. The instance then only exposes that
 * state and passes update, cancel and skip requests for the same channel to ToolStateManager, each
 * in a coroutine launched in that scope.
 */
package com.jetbrains.toolbox.viewmodel.tools.impl

import com.jetbrains.toolbox.tools.ToolSettingsManager
import com.jetbrains.toolbox.tools.ToolStateManager
import com.jetbrains.toolbox.i18n.gettext.I18n
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.viewmodel.tools.WhatsNewInInstalledToolViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The constructor is private, so every instance comes from create with its state flow already
 * running.
 */
class WhatsNewInInstalledToolViewModelImpl private constructor(
    private val channelId: ChannelId,
    override val state: StateFlow<WhatsNewInInstalledToolUiState>,
    private val toolStateManager: ToolStateManager,
    private val scope: CoroutineScope
) : WhatsNewInInstalledToolViewModel {

    /**
     * Returns at once, and the update runs in scope, so it stops if scope is cancelled.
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
            // Reads the state when the coroutine runs. If there is no footer or no offered update,
            // the chain yields null and nothing is skipped; otherwise the offered build number is
            // skipped.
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
            // Suspends until the tool and its settings are known; while either is missing the last
            // state stays shown.
            val state = combine(
                toolStateManager.getWhatsNew(channelId),
                toolStateManager.getInstalledTool(channelId),
                toolSettingsManager.getSettings(channelId),
                i18nState,
                InstalledToolStateMapper(channelId, displayForUpdate, i18nState)::invoke
            ).filterNotNull().stateIn(scope)

            // stateIn without a default only returns after the mapper has produced its first
            // non-null state.
            return WhatsNewInInstalledToolViewModelImpl(
                channelId = channelId,
                state = state,
                toolStateManager = toolStateManager,
                scope = scope
            )
        }

    }
}
