/*
 * Keeps app restart blocked while any non-toolbox channel is busy. It tracks the tool manager's
 * channel ids, watches each channel's state, and asks the inhibitor to prevent or enable restart
 * for each channel id. Once a restart has been requested, pending updates of other channels are
 * cancelled, but only when every other channel is idle or pending.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.common.coroutines.flow.onChange
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch

class RestartDuringUpdateDisabler(
    private val toolManager: ToolManager,
    appRestartInhibitor: AppRestartInhibitor,
    coroutineScope: CoroutineScope
) {

    init {
        coroutineScope.launch {
            onChange(
                flow {
                    // Emits the model's channel ids, minus toolbox, on each model change.
                    // distinctUntilChanged skips an emission when that list is unchanged.
                    toolManager.model.collect(ToolboxExcludingChannelIdsCollector(this))
                }
                    .distinctUntilChanged(),
                emptySet(),
                action = { previous, current ->
                    previous.forEach {
                        // A channel that has left the model gets restart re-enabled, so its last
                        // prevention is released.
                        if (!current.contains(it)) {
                            appRestartInhibitor.enableRestart(it)
                        }
                    }
                    current.forEach {
                        launch(currentCoroutineContext()) {
                            watchChannelState(it) { state ->
                                if (appRestartInhibitor.restartRequested.value) {
                                    cancelAllPendingExceptToolbox()
                                }

                                // Idle and Terminal release this channel's block; every other
                                // state holds it.
                                when (state) {
                                    is ChannelState.Idle, is ChannelState.Terminal -> appRestartInhibitor.enableRestart(it)
                                    else -> appRestartInhibitor.preventRestart(it)
                                }
                            }
                        }
                    }
                }
            )
        }

        coroutineScope.launch {
            watchRestartRequested(appRestartInhibitor, this@RestartDuringUpdateDisabler)
        }
    }

    /**
     * Example: if A is Idle and B is UpdatePending, only B is cancelled. If A were in any other
     * state, nothing would be cancelled. Toolbox's own state is ignored.
     */
    internal fun cancelAllPendingExceptToolbox() {
        val allPendingOrIdle =
        toolManager.model.value.all { (channelId, state) ->
            channelId == WellKnownChannelId.toolbox ||
                    state is ChannelState.Idle ||
                    state is ChannelState.UpdatePending
        }
        if (allPendingOrIdle) {
            toolManager.model.value.forEach { (channelId, state) ->
                if (channelId != WellKnownChannelId.toolbox && state is ChannelState.UpdatePending) {
                    toolManager.cancelInstallOrUpdate(channelId)
                }
            }
        }
    }
}
