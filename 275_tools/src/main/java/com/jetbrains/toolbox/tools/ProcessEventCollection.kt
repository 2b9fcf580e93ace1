/*
 * Logs state machine events for each process at trace level by launching one collector coroutine
 * per process, each tagging its events with that process's pid.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessId
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl
import com.jetbrains.toolbox.tools.model.pidOrNull
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.launch
import org.tinylog.kotlin.Logger

// Traces every state machine event of each process until the scope is cancelled.
private suspend fun Map<ToolProcessId, ToolProcessImpl>.collectProcessEvents() {
    coroutineScope {
        // Only the process values are used; the map keys play no part in collection.
        forEach { (_, proc) ->
            launch(currentCoroutineContext()) {
                proc.stateMachine.events.collect {
                    // The pid is read from the current state at each event, so it reflects the
                    // latest state and may print null.
                    Logger.trace("Process(${proc.state.value.pidOrNull}): $it")
                }
            }
        }
    }
}
