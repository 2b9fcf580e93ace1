/*
 * Tests whether a list of process states holds at least one entry.
 */
package com.jetbrains.toolbox.gateway.impl

import com.jetbrains.toolbox.tools.model.ToolProcessState

private suspend fun hasRemoteDevProcess(states: List<ToolProcessState>) =
    states.isNotEmpty()
