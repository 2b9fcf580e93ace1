/*
 * Reports a tool as running on Linux by walking /proc. Each numeric entry is treated as a pid, and
 * its exe link is canonicalized and checked for lying inside the channel's installation directory.
 * The first matching pid in listing order is returned, and the result is null if /proc cannot be
 * listed.
 */
package com.jetbrains.toolbox.tools.runningStatusChecker

import com.jetbrains.toolbox.common.io.contains
import com.jetbrains.toolbox.tools.ToolRunningStatusChecker
import com.jetbrains.toolbox.tools.model.ToolInstance

import java.io.FileNotFoundException
import java.nio.file.AccessDeniedException

import okio.FileSystem
import okio.Path.Companion.toPath

import org.tinylog.kotlin.Logger

class LinuxToolRunningStatusChecker(private val fileSystem: FileSystem) : ToolRunningStatusChecker {
    override fun isRunning(toolInstance: ToolInstance): Boolean {
        return getRunningProcessPid(toolInstance) != null
    }

    fun getRunningProcessPid(toolInstance: ToolInstance): Long? {
        val installationDirectory = toolInstance.channel.installationDirectory
        val procDirs = fileSystem.listOrNull("/proc".toPath()) ?: return null
        for (procDir in procDirs) {
            val pid = procDir.name.toLongOrNull() ?: continue

            try {
                val processExecutablePath = fileSystem.canonicalize(procDir.resolve("exe"))
                if (installationDirectory.contains(processExecutablePath)) {
                    return pid
                }
            } catch (e: FileNotFoundException) {
                // ignore
            } catch (e: AccessDeniedException) {
                // ignore
            } catch (e: Exception) {
                // Missing or inaccessible exe links are skipped without logging; any other failure
                // is only logged, and the scan moves on to the next pid.
                Logger.warn(e)
            }
        }

        return null
    }

}
