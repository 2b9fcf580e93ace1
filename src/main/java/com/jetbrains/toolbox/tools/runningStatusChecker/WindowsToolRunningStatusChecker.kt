/*
 * Treats a tool as running on Windows when any listed process has a path inside the channel's
 * installation directory. getRunningProcesses returns every such pid and path pair, in the order
 * listProcesses gives them.
 */
package com.jetbrains.toolbox.tools.runningStatusChecker

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.interop.Pid
import com.jetbrains.toolbox.interop.Win32Integration
import com.jetbrains.toolbox.interop.Win32Processes
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.ToolInstance

import okio.Path

class WindowsToolRunningStatusChecker(private val win32Processes: Win32Processes = Win32Integration) : ToolRunningStatusChecker {
    override fun isRunning(toolInstance: ToolInstance): Boolean {
        return getRunningProcesses(toolInstance).isNotEmpty()
    }

    fun getRunningProcesses(toolInstance: ToolInstance): List<Pair<Pid, Path>> {
        val installationDirectory = toolInstance.channel.installationDirectory
        return win32Processes.listProcesses().filter { installationDirectory.contains(it.second) }
    }
}
