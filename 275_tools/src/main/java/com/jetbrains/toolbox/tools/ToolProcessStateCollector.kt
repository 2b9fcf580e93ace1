package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.StateMachine
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

/**
 * ### ToolProcessStateCollector
 *
 * A class that manages the state collection for a specific tool process.
 *
 * This class sets up a flow collector that processes the state changes in the state machine
 * and delegates the handling of each state to the appropriate handler.
 *
 * @param stateMachine The state machine that manages the state of the tool process.
 */
internal class ToolProcessStateCollector(
    private val stateMachine: StateMachine<ToolProcessState, ToolProcessEvent, ToolProcessEvent.Queueable, ToolProcessEvent.Multiqueueable>,
    private val toolProcess: ToolProcessImpl,
    private val scope: CoroutineScope,
    private val manager: ToolProcessManagerImpl,
) {
    suspend fun collect() {
        // collectLatest cancels the handler still running for the previous state once a new state
        // is emitted, so only the newest state is acted on. Each state gets a fresh handler.
        stateMachine
            .state
            .collectLatest { state -> ToolProcessStateHandler(stateMachine, toolProcess, scope, manager).handle(state) }
    }
}
