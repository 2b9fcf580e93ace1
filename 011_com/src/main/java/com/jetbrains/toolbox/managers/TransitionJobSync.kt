/*
 * Keeps one forwarding coroutine per channel in step with the current set of state machines. Each
 * sync call launches a job on the tool manager's scope for channel ids missing from the shared
 * map, and that job pipes the machine's transition events into the producer scope. Ids no longer
 * present have their job cancelled and their entry removed.
 */
package com.jetbrains.toolbox.managers

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.tools.model.ChannelEvent
import com.jetbrains.toolbox.tools.model.ChannelId
import com.jetbrains.toolbox.tools.model.ChannelState
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.launch

internal class TransitionJobSync(
    private val contextPerChannel: MutableMap<ChannelId, Job>,
    private val toolManager: ToolManagerImpl,
    private val producerScope: ProducerScope<TransitionEvent<ChannelState, ChannelEvent>>
) {

    suspend fun sync(stateMachines: Map<ChannelId, StateMachine<ChannelState, ChannelEvent, ChannelEvent.Queueable, ChannelEvent.MultiQueueable>>) {
        // create coroutine for new channels
        stateMachines.forEach { (id, stateMachine) ->
            if (!contextPerChannel.containsKey(id)) {
                // An id already in the map keeps its running job, so repeated syncs with the same
                // machines launch nothing new.
                contextPerChannel[id] = toolManager.coroutineScope.launch {
                    TransitionLaunchBlock(stateMachine, producerScope).run()
                }
            }
        }

        // remove old channels
        val obsoleteChannels = contextPerChannel.keys.filter { !stateMachines.containsKey(it) }.toSet()
        // cancel channel work
        obsoleteChannels.forEach { contextPerChannel[it]?.cancel() }

        // cleanup coroutines
        contextPerChannel.keys.removeAll(obsoleteChannels)
    }

}
