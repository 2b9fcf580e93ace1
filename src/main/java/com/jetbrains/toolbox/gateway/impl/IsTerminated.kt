package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.tools.model.ToolProcessState

/**
 * Helper function to determine if the state is signified as terminated.
 *
 * @see ToolProcessState
 */
internal fun isTerminated(state: ToolProcessState) = state is ToolProcessState.Terminated
