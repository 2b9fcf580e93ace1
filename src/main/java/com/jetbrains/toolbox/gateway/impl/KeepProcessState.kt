package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.tools.model.ToolProcessState

/**
 * Returns the given process state unchanged, ignoring the second argument.
 */
suspend fun keepProcessState(
    processState: ToolProcessState,
    unit: Unit
) = processState
