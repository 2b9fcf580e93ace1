package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.ToolInstance

import kotlin.coroutines.cancellation.CancellationException
import kotlin.reflect.KClass

import org.tinylog.kotlin.Logger

internal class ApplyingConfiguratorStateWorker : ChannelStateWorker<ChannelState.ApplyingConfigurator> {

    override val state: KClass<ChannelState.ApplyingConfigurator>
        get() = ChannelState.ApplyingConfigurator::class

    /**
     * Any Exception from the configurator, other than cancellation, is logged and turned into Failed,
     * so the worker hands back an event instead of throwing unless it is cancelled.
     */
    override suspend fun handle(state: ChannelState.ApplyingConfigurator): ChannelEvent {
        return try {
            val configurator = state.configurator
            val toolInstance = configurator.configure(ToolInstance(state.channel, state.tool))
            // Completed carries the channel and tool returned by configure, not the ones held in
            // state.
            ChannelEvent.Completed(
                toolInstance.channel,
                toolInstance.tool
            )
        } catch (e: CancellationException) {
            throw e
        } catch (t: Exception) {
            Logger.error(t, "Failed to apply configurator ${state.configurator::class.simpleName}")
            ChannelEvent.Failed()
        }
    }
}
