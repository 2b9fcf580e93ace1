/*
 * Wraps one remote progress, identified by progressId, as a Progress. Its state and value are hot
 * StateFlows that start collecting in publishCoroutineScope as soon as the object is built,
 * because of SharingStarted.Eagerly. Each of them recovers when the remote progress is missing.
 * cancel and hide launch their requests in manager.coroutineScope and return without waiting for
 * them.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.ProgressState
import com.jetbrains.toolbox.i18n.notr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

internal class ProgressImpl(
    private val manager: RemoteToolStateManager,
    private val progressId: NetworkProgressId,
    publishCoroutineScope: CoroutineScope,
) : Progress {

    /**
     * Until the first remote state arrives, readers see this untitled, visible placeholder with
     * showHideButton set to 0.
     */
    override val state: StateFlow<ProgressState> = ProgressStateMapFlow(
        upstream = manager.networkProgressStateService.getState(progressId),
        manager = manager,
    )
        .catch(ProgressStateRecover())
        .stateIn(
            scope = publishCoroutineScope,
            started = SharingStarted.Eagerly,
            ProgressState(
                title = notr(""),
                showHideButton = 0,
            )
        )

    override val value: StateFlow<Float> = manager.networkProgressStateService.getValue(progressId)
        .catch(ProgressValueRecover())
        .stateIn(
            scope = publishCoroutineScope,
            started = SharingStarted.Eagerly,
            initialValue = 0f,
        )

    /**
     * The request is launched, not awaited, so the caller cannot tell when or whether the cancel
     * took effect.
     */
    override fun cancel(title: LocalizableString) {
        manager.coroutineScope.launch { progressId.cancelProgress(manager, title) }
    }

    override fun hide() {
        manager.coroutineScope.launch { progressId.hideProgress(manager) }
    }
}
