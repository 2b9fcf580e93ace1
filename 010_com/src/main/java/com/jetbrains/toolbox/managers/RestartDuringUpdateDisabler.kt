/*
 * Blocks app restarts during updates while the tool manager's model holds any channel besides
 * toolbox, and lifts the block once that set empties again. Whenever the set is non-empty, it also
 * cancels pending non-toolbox updates if none of them is mid-work. The tool manager itself is
 * registered with the restart inhibitor in a separate coroutine.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.AppRestartInhibitor
import com.jetbrains.toolbox.common.coroutines.flow.onChange
import com.jetbrains.toolbox.manager.tool.ToolManager
import com.jetbrains.toolbox.tools.WellKnownChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

class RestartDuringUpdateDisabler(
    private val toolManager: ToolManager,
    appRestartInhibitor: AppRestartInhibitor,
    coroutineScope: CoroutineScope
) {
    init {
        coroutineScope.launch {
            toolManager.model
                .map { it.keys.filter { id -> id != WellKnownChannelId.toolbox } }
                .distinctUntilChanged()
                .onChange(setOf()) { updates, oldUpdates ->
                    if (updates.isNotEmpty()) {
                        appRestartInhibitor.inhibitRestartDuringUpdate(this, this@RestartDuringUpdateDisabler)
                        cancelAllPendingExceptToolbox()
                    } else if (oldUpdates.isNotEmpty()) {
                        appRestartInhibitor.allowRestartDuringUpdate(this@RestartDuringUpdateDisabler)
                    }
                }
        }
        // This runs in its own coroutine so the call does not wait behind the collection above.
        coroutineScope.launch {
            appRestartInhibitor.inhibitRestartDuringUpdate(toolManager)
        }
    }

    private fun cancelAllPendingExceptToolbox() {
        // Cancels only when every non-toolbox channel is Idle or UpdatePending. With a
        // UpdatePending and b Idle, a is cancelled; if any channel is in another state, nothing is
        // cancelled, and a failed cancel is logged without stopping the loop.
        if (toolManager.model.value.all { it.key == WellKnownChannelId.toolbox || it.value is ChannelState.Idle || it.value is ChannelState.UpdatePending }) {
            toolManager.model.value.forEach {
                if (it.key != WellKnownChannelId.toolbox && it.value is ChannelState.UpdatePending) {
                    try {
                        toolManager.cancelInstallOrUpdate(it.key)
                    } catch (t: Throwable) {
                        Logger.warn(t, "Cannot cancel pending update")
                    }
                }
            }
        }
    }

}
