/*
 * Handles each state a channel's state machine reaches. It runs cleanup for terminal states, then
 * asks channelStateWorkers for a follow-up event and feeds that event back into the same state
 * machine.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import com.jetbrains.toolbox.tools.model.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.cancel
import kotlinx.coroutines.yield
import kotlinx.coroutines.flow.update
import org.tinylog.kotlin.Logger

internal suspend fun ToolManagerImpl.processChannelState(
    channelId: ChannelId,
    channelScope: CoroutineScope,
    launchScope: CoroutineScope,
    stateMachine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>,
    state: State,
) {
    Logger.debug { "$channelId: ${state::class.simpleName}" }

    // Only terminal ChannelState values trigger cleanup; other states go straight to the workers
    // below.
    if (state is ChannelState && state is ChannelState.Terminal) {
        try {
            if (state is ChannelState.InstallationUnsuccessful) {
                Logger.warn("$channelId: ${state::class.simpleName}, reason: ${state.reason}")
            }

            channelFileHelper.remove(channelId)
            localToolPathManager.removePathToScan(state.channel.installationDirectory)
            // update applies the removal atomically, so concurrent changes to other channels'
            // entries are not lost.
            _channelState.update { oldState -> oldState - channelId }
            removedChannelIds[channelId] = Unit
        } catch (e: Exception) {
            // A failure caused by cancellation is rethrown here instead of being logged as a
            // cleanup error.
            currentCoroutineContext().ensureActive()
            Logger.error(e, "Failed to process terminal state $state of channel $channelId")
        } finally {
            // Runs whether cleanup succeeded or failed, so the channel's scope is always cancelled
            // once a terminal state is handled.
            channelScope.cancel()
        }
    }

    // A null result means the state needs no follow-up event.
    val event = channelStateWorkers.work(state)
    // yield also throws if this coroutine has been cancelled, for example when collectLatest got a
    // newer state, so a stale event is dropped.
    yield()
    event?.let { event ->
        launchScope.ensureActive()

        try {
            stateMachine.process(event)
        } catch (e: IllegalStateException) {
            Logger.info("Cannot process $event: ${e.message}, state has likely advanced already")
        } catch (e: Exception) {
            Logger.warn(e, "Cannot process $event: ${e.message}")
        }
    }
}
