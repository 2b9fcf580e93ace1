/*
 * Handles the ResettingSettings channel state by passing the tool through each reset handler in
 * ascending priority order. Each handler receives the previous handler's result, and the worker
 * completes with the final channel and tool.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ResetToolSettingsHandler
import com.jetbrains.toolbox.tools.model.toToolInstance
import kotlin.reflect.KClass
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.tinylog.kotlin.Logger

class ResettingSettingsStateWorker(handlers: List<ResetToolSettingsHandler>) :
    ChannelStateWorker<ChannelState.ResettingSettings> {

    /**
     * Lower priority values run first; sortedBy is stable, so handlers with equal priorities keep
     * their injected order.
     */
    private val handlers =
        handlers.sortedBy { it.priority }

    override val state: KClass<ChannelState.ResettingSettings>
        get() = ChannelState.ResettingSettings::class

    override suspend fun handle(state: ChannelState.ResettingSettings): ChannelEvent {
        Logger.debug("Reset settings of '${state.channel.installationDirectory}'")
        val initialInstance = state.toToolInstance()
        // A throwing handler is logged and skipped, and its input passes to the next handler;
        // cancellation is rethrown by ensureActive rather than logged.
        val refreshedTool = handlers.fold(initialInstance) { tool, handler ->
            try {
                handler.resetSettings(tool)
            } catch (e: Exception) {
                currentCoroutineContext().ensureActive()
                Logger.error(e, "Failed to reset settings of tool='${state.channel.installationDirectory}' with ${handler::class.simpleName}")
                tool
            }
        }
        return ChannelEvent.Completed(refreshedTool.channel, refreshedTool.tool)
    }
}
