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
import kotlinx.coroutines.yield

import okio.Path

import org.tinylog.kotlin.Logger

/**
 * The action invoked for each [State] of [stateMachine].
 *
 * In the case of [state] being [ChannelState.Terminal], the channel's files are removed, its installation directory
 * is no longer scanned, its entry is removed from the channel state map and it is recorded as removed; [channelScope]
 * is cancelled in any case.
 *
 * Then the channel's worker is run for the state and the event it supplies, if any, is passed to [stateMachine].
 * An unpacked directory whose event was not processed is deleted.
 */
internal class ToolStateMachineAction(
    private val toolManager: ToolManagerImpl,
    private val channelId: ChannelId,
    private val channelScope: CoroutineScope,
    private val stateMachine: StateMachine<State, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>,
) {

    suspend operator fun invoke(state: State) {
        // Declared outside the try so the finally block can still delete it when collectLatest
        // cancels this call for a newer state.
        var unclaimedUnpackedDirectory: Path? = null
        try {
            Logger.debug { "$channelId: ${state::class.simpleName}" }
            if (state is ChannelState.Terminal) try {
                try {
                    toolManager.channelFileHelper.remove(channelId)
                    // Only a ChannelState carries the channel whose installation directory is no
                    // longer scanned.
                    if (state is ChannelState) toolManager.localToolPathManager.removePathToScan(state.channel.installationDirectory)
                    toolManager._channelState.update { map -> map - channelId }
                    toolManager.removedChannelIds.put(channelId, Unit)
                } catch (e: Exception) {
                    // Rethrows cancellation instead of logging it, so a failure caused by this
                    // coroutine being cancelled is not reported as an error.
                    currentCoroutineContext().ensureActive()
                    Logger.error(e, "Failed to process terminal state $state of channel $channelId")
                }
            } finally {
                // Runs even when cleanup fails, so the channel scope is cancelled on every
                // terminal state.
                channelScope.cancel()
            }

            val event = try {
                toolManager.channelStateWorkers.work(state)
            } catch (e: Exception) {
                currentCoroutineContext().ensureActive()
                Logger.error(e, "State worker for $channelId failed on ${state::class.simpleName}; keeping the state machine alive")
                // A null event skips processing, and the finally block then has no directory to
                // delete.
                null
            }
            // Capture the unpacked directory before it is potentially cleared below on successful process.
            unclaimedUnpackedDirectory = (event as? ChannelEvent.Unpacked)?.directory

            // Yield before attempting process, we might already be cancelled.
            yield()
            event?.let {
                // Act only if it proper to attempt process the event
                currentCoroutineContext().ensureActive()
                try {
                    stateMachine.process(it)
                    // Only keep the directory for cleanup if the machine rejected this event, meaning the state has
                    // advanced elsewhere and no one will claim this Unpacked. On successful process, the directory
                    // may still be referenced.
                    unclaimedUnpackedDirectory = null
                } catch (e: IllegalStateException) {
                    // On rejection the directory stays marked, so the finally block deletes it.
                    Logger.info("Cannot process $it: ${e.message}, state has likely advanced already")
                } catch (e: Exception) {
                    Logger.error(e, "Cannot process $it: ${e.message}")
                }
            }
        } finally {
            // Failures here are logged, not thrown, so this cleanup never replaces an exception or
            // cancellation already in flight.
            unclaimedUnpackedDirectory?.let { directory ->
                try {
                    if (toolManager.fileSystem.exists(directory)) toolManager.fileSystem.deleteRecursively(directory)
                } catch (e: Exception) {
                    Logger.error(e, "Failed to remove unclaimed unpacked directory $directory for $channelId")
                }
            }
        }
    }
}
