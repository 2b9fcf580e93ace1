/*
 * Reports a tool instance as running when any listed process is running inside its channel's
 * installation directory.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.os.process.ProcessLister
import com.jetbrains.toolbox.platform.os.process.ex.isRunningIn
import com.jetbrains.toolbox.tools.model.ToolInstance

class ToolRunningStatusCheckerImpl(private val processLister: ProcessLister) : ToolRunningStatusChecker {
    /**
     * Processes are listed afresh on every call, and an empty list gives false.
     */
    override fun isRunning(toolInstance: ToolInstance): Boolean =
        processLister.listProcesses().any { it.isRunningIn(toolInstance.channel.installationDirectory) }
}
