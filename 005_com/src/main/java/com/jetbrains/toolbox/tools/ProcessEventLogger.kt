/*
 * Logs every state machine transition of one tool process at trace level. Each line is tagged with
 * the pid read from the process's current state at emit time, and that pid may be null.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.common.TransitionEvent
import com.jetbrains.toolbox.tools.model.ToolProcessEvent
import com.jetbrains.toolbox.tools.model.ToolProcessState
import com.jetbrains.toolbox.tools.model.pidOrNull
import kotlinx.coroutines.flow.FlowCollector
import org.tinylog.kotlin.Logger

class ProcessEventLogger(private val proc: ToolProcessManagerImpl.Companion.ToolProcessImpl) :
    FlowCollector<TransitionEvent<ToolProcessState, ToolProcessEvent>> {
    override suspend fun emit(value: TransitionEvent<ToolProcessState, ToolProcessEvent>) {
         Logger.trace("Process(${proc.state.value.pidOrNull}): $value")
    }

}
