/*
 * Reports a tool instance as running when any listed process passes isRunningIn for its channel's
 * installation directory; an empty process list gives false.
 */
package com.jetbrains.toolbox.tools

import com.jetbrains.toolbox.platform.os.process.ProcessLister
import com.jetbrains.toolbox.platform.os.process.ex.isRunningIn
import com.jetbrains.toolbox.tools.model.ToolInstance

internal class ToolRunningStatusCheckerImpl(
    private val processLister: ProcessLister,
) : ToolRunningStatusChecker {

    override fun isRunning(toolInstance: ToolInstance) = processLister.listProcesses().any {
        it.isRunningIn(toolInstance.channel.installationDirectory.toNioPath())
    }
}
