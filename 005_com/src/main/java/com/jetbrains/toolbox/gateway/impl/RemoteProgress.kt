/*
 * Exposes a remote progress, named by a network id, as local state and value flows, and passes
 * cancel and hide requests to the network progress service. Both flows are requested once when the
 * object is built, then shared eagerly in the publish scope. A non-fatal not-found error falls
 * back to a fixed flow.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressId
import com.jetbrains.toolbox.agentNetworkApi.progress.dto.NetworkProgressNotFoundException
import com.jetbrains.toolbox.api.localization.LocalizableString
import com.jetbrains.toolbox.common.Progress
import com.jetbrains.toolbox.common.ProgressState
import com.jetbrains.toolbox.common.coroutines.flow.SingleStateFlow
import com.jetbrains.toolbox.common.isFatal
import com.jetbrains.toolbox.i18n.notr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

internal class RemoteProgress(
    publishCoroutineScope: CoroutineScope,
    private val manager: RemoteToolStateManager,
    private val progressId: NetworkProgressId?
) : Progress {
    /**
     * Only the getState call is guarded. A non-fatal not-found gives one completed, untitled
     * state. A null id or any other error fails construction. Until the first upstream state
     * arrives, readers see the untitled initial state.
     */
    private val _stateFlowDeferred: StateFlow<ProgressState> = try {
        manager.networkProgressStateService.getState(progressId!!)
            .let { ProgressStateMapFlow(it,manager) }
    } catch (t: Throwable) {
        if (t is NetworkProgressNotFoundException && !t.isFatal()) {
            SingleStateFlow(
                ProgressState(
                    title = "".notr(), completed = true
                )
            )
        } else {
            throw t
        }
    }.stateIn(
        scope = publishCoroutineScope,
        started = SharingStarted.Eagerly,
        initialValue = ProgressState(
            title = "".notr()
        )
    )

    override val state: StateFlow<ProgressState> = _stateFlowDeferred

    /**
     * Same fallback rule as state, using 0f when the progress is not found; readers also see 0f
     * until the first upstream value.
     */
    private val _valueStateFlowDeferred: StateFlow<Float> = try {
        manager.networkProgressStateService.getValue(progressId!!)
    } catch (t: Throwable) {
        if (t is NetworkProgressNotFoundException && !t.isFatal()) {
            SingleStateFlow(0f)
        } else {
            throw t
        }
    }.stateIn(
        scope = publishCoroutineScope,
        started = SharingStarted.Eagerly,
        initialValue = 0f
    )
    override val value: StateFlow<Float> = _valueStateFlowDeferred

    /**
     * Launched in the manager's scope, so this returns before the service acts; failures surface
     * in that scope, not to the caller.
     */
    override fun cancel(title: LocalizableString) {
        manager.coroutineScope.launch {
            manager.networkProgressStateService.cancel(progressId!!, title)
        }
    }

    fun hide() {
        manager.coroutineScope.launch {
            manager.networkProgressStateService.hide(progressId!!)
        }
    }
}
