/*
 * Detects a running tool on macOS by finding the application under the installation directory,
 * resolving its main executable through the plist, and enumerating running applications through a
 * native callback. A process at exactly that executable wins and ends the search, while a process
 * elsewhere inside the application is recorded as a fallback.
 */
package com.jetbrains.toolbox.tools.runningStatusChecker

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.common.io.getMacAppUnderDirectory
import com.jetbrains.toolbox.interop.NativeInteropMacOs
import com.jetbrains.toolbox.interop.PlistResolver
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.ToolInstance

import okio.FileSystem
import okio.Path
import okio.Path.Companion.toOkioPath
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

class MacOsToolRunningStatusChecker(
    private val fileSystem: FileSystem,
    private val plistHelper: PlistResolver,
    private val nativeInterop: NativeInteropMacOs = NativeInteropMacOs.INSTANCE
) : ToolRunningStatusChecker {
    /**
     * isMainExecutable is true only when path equals the plist-resolved executable.
     */
    data class RunningProcess(val name: String, val pid: Int, val path: Path, val isMainExecutable: Boolean)

    override fun isRunning(toolInstance: ToolInstance): Boolean {
        return getRunningProcess(toolInstance) != null
    }

    fun getRunningProcess(toolInstance: ToolInstance): RunningProcess? {
        val application = fileSystem.getMacAppUnderDirectory(toolInstance.channel.installationDirectory) ?: return null
        val info = plistHelper.resolveExecutablePath(application.toNioPath())?.toOkioPath()
        var result: RunningProcess? = null

        // Returning false stops the enumeration of running applications
        nativeInterop.listRunningApplications { name, pathString, pid ->
            val executablePath = pathString.toPath()
            if (executablePath == info) {
                result = RunningProcess(name, pid, executablePath, true)
                false
            } else if (application.contains(executablePath)) {
                result = RunningProcess(name, pid, executablePath, false)
                // Enumeration continues only when a main executable is known, so a later exact
                // match can replace this entry, and later processes inside the application also
                // overwrite it. With no resolved executable, the first process found inside the
                // application is kept.
                info != null
            } else {
                true
            }
        }

        result?.let {
            Logger.info("Detected running process ${it.pid} '${it.name}' with directory '${it.path}'. Resolved application path is '$info'")
        }
        return result
    }
}
