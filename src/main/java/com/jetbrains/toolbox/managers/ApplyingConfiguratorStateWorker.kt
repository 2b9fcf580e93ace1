/*
 * Runs a channel's ApplyingConfigurator step: it applies the state's configurator to the tool
 * instance and returns Completed with the resulting channel and tool, or Failed if the
 * configurator throws.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.tools.ChannelStateWorker
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent.Completed
import com.jetbrains.toolbox.tools.model.ChannelEvent.Failed
import com.jetbrains.toolbox.tools.model.ChannelState.ApplyingConfigurator
import com.jetbrains.toolbox.tools.model.displayNameWithVersion
import com.jetbrains.toolbox.tools.model.toToolInstance

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

import org.tinylog.kotlin.Logger

class ApplyingConfiguratorStateWorker : ChannelStateWorker<ApplyingConfigurator> {
    override val state = ApplyingConfigurator::class
    override suspend fun handle(state: ApplyingConfigurator): ChannelEvent {
        try {
            // A null result from reconfigure means no change, so the instance built from the
            // unchanged state is completed instead.
            val instance = state.configurator.reconfigure(state.toToolInstance()) ?: state.toToolInstance()
            return Completed(instance.channel, instance.tool)
        } catch (e: Exception) {
            // Rethrows if the coroutine was cancelled, so cancellation propagates instead of being
            // logged and reported as Failed.
            currentCoroutineContext().ensureActive()
            Logger.error(e, "Failed to apply configurator ${state.configurator::class.simpleName} for ${state.channel.displayNameWithVersion(state.tool)}")
            return Failed()
        }
    }
}
