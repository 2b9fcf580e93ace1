/*
 * Drives one channel's lifecycle. Each state emitted by the state machine is logged and handed to
 * the channel state workers, and any event they return is fed back into the state machine, which
 * then emits the next state. Because collectLatest cancels the handling of a state once a newer
 * one arrives, the suspension checks keep stale events out of the state machine. A terminal state
 * also removes the channel's file, its scan path and its entry in the tool manager's channel state
 * map, and records the id as removed. The channel scope is cancelled even if that cleanup fails.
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
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.yield
import org.tinylog.kotlin.Logger

/**
 * Collects the states of a channel's state machine, runs the worker for each state and feeds the
 * resulting event back into the state machine. On a terminal state the channel is cleaned up and
 * its scope is cancelled.
 */
internal class ChannelStateObserver(
    private val stateMachine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>,
    private val channelId: ChannelId,
    private val toolManager: ToolManagerImpl,
    private val channelScope: CoroutineScope,
) {
    suspend operator fun invoke() {
        stateMachine.state.collectLatest { state ->
            Logger.debug { "$channelId: ${state::class.simpleName}" }

            if (state is ChannelState.Terminal) {
                try {
                    if (state is ChannelState.InstallationUnsuccessful) {
                        Logger.warn("$channelId: ${state::class.simpleName}, reason: ${state.reason}")
                    }
                    toolManager.channelFileHelper.remove(channelId)
                    if (state is ChannelState) {
                        toolManager.localToolPathManager.removePathToScan(state.channel.installationDirectory)
                    }
                    toolManager._channelState.update { it - channelId }
                    toolManager.removedChannelIds[channelId] = Unit
                } catch (e: Exception) {
                    // Rethrows cancellation instead of logging it as a cleanup failure, for
                    // example when a newer state has superseded this one.
                    currentCoroutineContext().ensureActive()
                    Logger.error(e, "Failed to process terminal state $state of channel $channelId")
                } finally {
                    channelScope.cancel()
                }
            }

            val event = toolManager.channelStateWorkers.work(state)
            // A suspension point where a newer state can cancel this block before its now stale
            // event reaches the state machine.
            yield()

            if (event != null) {
                currentCoroutineContext().ensureActive()
                try {
                    stateMachine.process(event)
                } catch (ise: IllegalStateException) {
                    Logger.info("Cannot process $event: ${ise.message}, state has likely advanced already")
                } catch (e: Exception) {
                    Logger.warn(e, "Cannot process $event: ${e.message}")
                }
            }
        }
    }
}
