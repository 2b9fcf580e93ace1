/*
 * Returns a process map and a pid-keyed status map together as one Pair.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.intellij.IntelliJDiscoveryStatusManager
import com.jetbrains.toolbox.platform.os.process.model.Pid
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessId
import com.jetbrains.toolbox.tools.ToolProcessManagerImpl.ToolProcessImpl

private fun pairProcessesWithStatuses(
    processes: Map<ToolProcessId, ToolProcessImpl>,
    statuses: Map<Pid, IntelliJDiscoveryStatusManager.Status>,
): Pair<Map<ToolProcessId, ToolProcessImpl>, Map<Pid, IntelliJDiscoveryStatusManager.Status>> {
    // Entries are not matched by pid; both maps come back unchanged as first and second.
    return processes to statuses
}
