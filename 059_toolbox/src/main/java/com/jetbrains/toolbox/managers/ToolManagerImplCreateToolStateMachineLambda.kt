/*
 * Runs once for each state the channel's state machine enters. A terminal state removes the
 * channel's stored file, its scan path and its entry in the shared state map, then cancels the
 * channel scope. Every state, terminal or not, then goes to the state workers, and any event they
 * return is fed back into the same state machine.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update

import org.tinylog.kotlin.Logger

private class ToolManagerImplCreateToolStateMachineLambda(
    private val toolManager: ToolManagerImpl,
    private val channelId: ChannelId,
    private val channelScope: CoroutineScope,
    private val stateMachine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>,
) {
    suspend operator fun invoke(state: State) {
        Logger.debug { "$channelId: ${state::class.simpleName}" }

        // Cleanup errors are logged rather than thrown, and the finally block cancels the channel
        // scope either way.
        if (state is ChannelState.Terminal) {
            try {
                try {
                    this@ToolManagerImplCreateToolStateMachineLambda.toolManager.channelFileHelper.remove(this@ToolManagerImplCreateToolStateMachineLambda.channelId)
                    if (state is ChannelState) {
                        this@ToolManagerImplCreateToolStateMachineLambda.toolManager.localToolPathManager.removePathToScan(state.channel.installationDirectory)
                    }
                    // Drops only this channel from the map published through _channelState and
                    // leaves the other channel entries untouched.
                    this@ToolManagerImplCreateToolStateMachineLambda.toolManager._channelState.update { it - this@ToolManagerImplCreateToolStateMachineLambda.channelId }
                    this@ToolManagerImplCreateToolStateMachineLambda.toolManager.removedChannelIds.put(this@ToolManagerImplCreateToolStateMachineLambda.channelId, Unit)
                } catch (e: Exception) {
                    // Rethrows CancellationException if the coroutine was cancelled, so
                    // cancellation is not swallowed as an ordinary failure.
                    currentCoroutineContext().ensureActive()
                    Logger.error(e, "Failed to process terminal state $state of channel $channelId")
                }
            } finally {
                channelScope.cancel()
            }
        }

        // A failing worker gives a null event, which skips event processing below instead of
        // throwing out of the lambda.
        val event = try {
            this@ToolManagerImplCreateToolStateMachineLambda.toolManager.channelStateWorkers.work(state)
        } catch (e: Exception) {
            currentCoroutineContext().ensureActive()
            Logger.error(e, "State worker for $channelId failed on ${state::class.simpleName}; keeping the state machine alive")
            null
        }

        // Suspends so other coroutines can run, and throws if this coroutine has been cancelled in
        // the meantime.
        kotlinx.coroutines.yield()

        if (event != null) {
            currentCoroutineContext().ensureActive()
            try {
                stateMachine.process(event)
            } catch (e: IllegalStateException) {
                // The state may have already advanced by the time this event is processed;
                // log it instead of letting it crash the state machine.
                Logger.info("Cannot process $event: ${e.message}, state has likely advanced already")
            } catch (e: Exception) {
                Logger.error(e, "Cannot process $event: ${e.message}")
            }
        }
    }
}
