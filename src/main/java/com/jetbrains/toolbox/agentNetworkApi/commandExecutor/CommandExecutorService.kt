/*
 * Defines an RPC contract through which a caller submits a command request and receives its
 * execution result.
 */
package com.jetbrains.toolbox.agentNetworkApi.commandExecutor

import com.jetbrains.toolbox.agentNetworkApi.commandExecutor.dto.CommandExecutionRequestDto
import com.jetbrains.toolbox.agentNetworkApi.commandExecutor.dto.CommandExecutionResultDto
import kotlinx.rpc.annotations.Rpc

@Rpc
interface CommandExecutorService {
    /**
     * The call is suspending, so the caller waits without blocking a thread until the result
     * arrives.
     */
    suspend fun execute(request: CommandExecutionRequestDto): CommandExecutionResultDto
}
