/*
 * Reacts to each state a channel enters. A terminal state removes the channel's records from the
 * manager and cancels the channel's scope. Every state, terminal or not, is then handed to the
 * manager's state workers, and any event they return is fed back into the same state machine.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.yield

import org.tinylog.kotlin.Logger

private class ChannelStateHandler(
    private val manager: ToolManagerImpl,
    private val channelId: ChannelId,
    private val channelScope: CoroutineScope,
    private val launchScope : CoroutineScope,
    private val stateMachine: StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>
) : suspend (ChannelState) -> Unit {
    override suspend operator fun invoke(state: ChannelState) {
        Logger.debug { "$channelId: ${state::class.simpleName}" }
        if (state is ChannelState.Terminal) {
            try {
                manager.channelFileHelper.remove(channelId)
                manager.localToolPathManager.removePathToScan(state.channel.installationDirectory)
                manager._channelState.update { it - channelId }
                manager.removedChannelIds[channelId] = Unit
            } catch (e: Exception) {
                Logger.error(e, "Failed to process terminal state $state of channel $channelId")
            } finally {
                // Cancellation sits in finally, so it runs even when a removal step throws; a
                // failed cleanup cannot leave the channel's coroutines running.
                channelScope.cancel()
            }
        }
        val event = manager.channelStateWorkers.work(state)
        // yield lets other coroutines run first, and it throws if the current coroutine was
        // cancelled in the meantime.
        yield()
        if (event != null) {
            // Throws CancellationException once launchScope is inactive, so no event reaches the
            // state machine after that scope shuts down.
            launchScope.ensureActive()
            try {
                stateMachine.process(event)
            } catch (e: Exception) {
                Logger.warn("Cannot process $event: ${e.message}")
            }
        }
    }
}
